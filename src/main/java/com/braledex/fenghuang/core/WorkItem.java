package com.braledex.fenghuang.core;

/**
 * An object created for transformation work.
 */
public class WorkItem {

    /**
     * The identifier of the transformation.
     */
    private long index;

    /**
     * Resource path of the mapping definition.
     */
    private String path;

    /**
     * The message data.
     */
    private byte[] data;

    /**
     * The data array is kept by reference, so later changes by the caller show through getData.
     */
    public WorkItem(long index, String path, byte[] data) {
        this.index = index;

        this.path = path;

        this.data = data;
    }

    public final long getIndex() {
        return index;
    }

    public final String getDefinitionPath() {
        return path;
    }

    public final byte[] getData() {
        return data;
    }
}
