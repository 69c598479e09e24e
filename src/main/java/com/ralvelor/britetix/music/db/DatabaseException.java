package com.ralvelor.britetix.music.db;

/**
 * Thrown inside DatabaseAdapter when the database is not open or a write did not take effect;
 * the adapter catches it and logs the message.
 */
public class DatabaseException extends Exception {

    /**
     * Exception is Serializable, so the class declares a fixed version id.
     */
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

}
