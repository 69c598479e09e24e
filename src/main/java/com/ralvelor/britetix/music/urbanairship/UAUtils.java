/*
 * Declares an abstract class with no members.
 */
package com.ralvelor.britetix.music.urbanairship;

public abstract class UAUtils {

}
