package com.minonia.p2p.utilities;

import java.io.Serializable;
import java.io.Writer;

/**
 * A Writer that appends into an in-memory StringBuilder. The content stays readable after close.
 * StringBuilder is unsynchronized, so an instance must not be shared across threads without
 * external locking.
 */
class MinoniaIOUtils$StringBuilderWriter extends Writer implements Serializable {

	 private final StringBuilder builder;
	 
	/**
     * Construct a new {@link StringBuilder} instance with default capacity.
     */
    public MinoniaIOUtils$StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    /**
     * Construct a new {@link StringBuilder} instance with the specified capacity.
     *
     * @param capacity The initial capacity of the underlying {@link StringBuilder}
     */
    public MinoniaIOUtils$StringBuilderWriter(final int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    /**
     * Construct a new instance with the specified {@link StringBuilder}.
     *
     * <p>If {@code builder} is null, a new instance with default capacity will be created.</p>
     *
     * @param builder The String builder. May be null.
     */
    public MinoniaIOUtils$StringBuilderWriter(final StringBuilder builder) {
        this.builder = builder != null ? builder : new StringBuilder();
    }

    /** {@inheritDoc} */
    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    
	/** {@inheritDoc} */
    @Override
    public Writer append(final CharSequence value) {
        // A null value appends the text "null", unlike write(String).
        builder.append(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        // end is exclusive; for example, start 1 and end 3 on "abcd" append "bc".
        builder.append(value, start, end);
        return this;
    }

    /**
     * No-opped close.
     */
    @Override
    public void close() {
    }

    /**
     * No-opped flush.
     */
    @Override
    public void flush() {
    }

    /**
     * Write a string to the buffer.
     *
     * @param value The value to write
     */
    @Override
    public void write(final String value) {
        // Null strings are ignored rather than appended as "null".
        if (value != null) {
            builder.append(value);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            // Offsets or lengths out of range throw from StringBuilder.
            builder.append(value, offset, length);
        }
    }

    /**
     * Return the underlying builder.
     *
     * @return The underlying builder
     */
    public StringBuilder getBuilder() {
        // This is the live builder, so changes to it show in later writes and in toString.
        return builder;
    }

    /**
     * Return the contents of the underlying builder.
     *
     * @return The contents of the underlying builder
     */
    @Override
    public String toString() {
        return builder.toString();
    }
}
