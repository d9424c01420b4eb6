/*
 * Holds an array of message definitions together with an original and a modified occurs count; all
 * three are fixed by the constructor and read through getters.
 */
package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

public class DefinitionWrapper {

    /**
     *  Message definitions.
     */
    private MessageDefinition[] md;

    /**
     * Original occurs.
     */
    private int original_occurs;

    /**
     *  Modified occurs.
     */
    private int modified_occurs;

    public DefinitionWrapper(MessageDefinition[] md, int original_occurs, int modified_occurs) {
        this.md = md;

        this.original_occurs = original_occurs;

        this.modified_occurs = modified_occurs;
    }

    /**
     * Returns the array reference the constructor stored, so changes to its elements are visible
     * to every holder of this wrapper.
     */
    public final MessageDefinition[] getMessageDefinitions() {
        return md;
    }

    public final int getOriginalOccurs() {
        return original_occurs;
    }

    public final int getModifiedOccurs() {
        return modified_occurs;
    }
}
