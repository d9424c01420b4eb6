/*
 * Declares what a provider must supply: a path, a series of node-name strings, a search key,
 * operations and message loaders, header definitions and per-transaction-code field lists. Of the
 * methods that take an argument, the two lookups declare a checked Exception, so callers must
 * handle failures there.
 */
package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;

import java.util.ArrayList;

public interface ProprietaryInterface {

    String getPhoenixPath();
        
    String getRootNode();

    String getRootHeaderNode();
    
    String getRootBodyNode();
    
    String getRootBodySubNode();
    
    String getOccursNode();
    
    String getMergeOccursNode();
    
    String getMergeOccursNodeAlias();
    
    String getSearchKey();
    
    String getTransactionSourceNode();
    
    String getTransactionDestinationNode();

    String getTransactionStatusNode();
    
    String getTransactionCodeNode();
    
    String getTransactionCodeDefaultNode();
    
    String getTransactionCodeDefaultAlternativeNode();
    
    OperationsDefinition getOperationsDefinition(String operationXmlName) throws Exception;

    OperationsLoader getOperationsLoader();
    
    MessageLoader getMessageLoader();
    
    MessageDefinition getHeaderDefinitions();
    
    /**
     * Returns the field definitions for one transaction code; failures surface as a checked
     * Exception.
     */
    ArrayList<FieldDefinition> getApplicationMessageMap(String trxcode) throws Exception;

    /**
     * Declared public and returning ProprietaryInterface, so callers can copy an implementation
     * without a cast and without Object.clone's protected access.
     */
    public ProprietaryInterface clone();
}
