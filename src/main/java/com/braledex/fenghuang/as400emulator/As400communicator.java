/*
 * Command-line entry that checks seven arguments and opens a SocketObj from the server, port and
 * protocol. It logs in through Tn5250Operations with the user, password and device name, prints
 * what extractFieldsDSPFFD returns for the seventh argument, then logs out; any exception is
 * printed and ends the run.
 */
package com.braledex.fenghuang.as400emulator;

public class As400communicator {
	
	public static void main(String[] args) {

		try {
			
			boolean execute = true;
			
			// Echoes each argument by index, printing index 4, the password, as asterisks.
			for(int i=0;i<args.length;i++) System.out.println(i + " " + (i == 4 ? "********" : args[i]));
			if (args.length != 7) {
				System.out.println("Length " + args.length);
				System.out.println("Total input of 7 parameter arguments needed.");
				execute = false;
			}
			
			for(int i=0;i<args.length;i++){
				if(i == 1) {
					try{Integer.parseInt(args[i]);}catch(NumberFormatException nfe){System.out.println("Port is not a Number value");execute = false;}
				}else{
					// "null" or blank counts as empty: protocol (2) and device name (5) become "",
					// while any other empty argument stops the run.
					if(args[i].trim().equalsIgnoreCase("null") || args[i].trim().length() == 0){
						if(i == 2 || i == 5) {
							args[i] = "";
							System.out.println("Info : " + (i==2 ? " Protocol " : " Device Name ") + "is empty");
						} else {
							System.out.println("Server, port, user name, password, output directory, and command must not empty");
							execute = false;
						}	
					}
				}
			}
		
			if(execute) {
				SocketObj soc = new SocketObj(args[0], args[1], args[2]);
				
				Tn5250Operations machine = new Tn5250Operations(soc, args[3], args[4], args[5]);
				
				machine.login();

				System.out.println(new String(machine.extractFieldsDSPFFD(args[6])));
				
				machine.logout();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
