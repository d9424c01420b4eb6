import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.HashMap;

/**
 * Turns values into an MBASE host record and a host reply into XML, with the sample config in
 * examples/cfg. Run: java -cp "target/classes:target/lib/*" examples/MbaseExample.java examples/cfg
 */
public class MbaseExample {

	public static void main(String[] args) throws Exception {
		SLMBASEParser parser = new SLMBASEParser(args[0], null, false, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null);

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("SIBS/APP/HDTXCD", "CI1234");
		values.put("SIBS/BDY/account", "0012345678");
		values.put("SIBS/BDY/amount", "150.25");
		byte[] record = parser.getRequest(values, null, null, true);
		System.out.println("Request record (hex): " + com.braledex.crossroads.phoenix.common.StringTools.unpackHex(record));

		// the host answers with status /AA and the CI1234O body
		String reply = String.format("%-4s%-4s%-8s%-6s%s%-1s%-10s%-10s%-2s%-8s%-1s%-10s%-10s%-20s%s", "HOST", "WEB", "/AA",
				"CI1234", "001", "N", "", "", "", "USER01", "", "REF0000001", "0012345678", "JANE DOE", "000123456");
		TransformationResponseWrapper response = parser.getResponseWrapper(false, reply.getBytes("Cp037"), true, null, null,
				"XML", null, true, null);
		System.out.println("Reply as XML: " + new String(response.getData(), "UTF-8"));
	}
}
