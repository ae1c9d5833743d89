/*
 * Receives whatever object a persistence operation produced, such as a loaded Song.
 */
package com.sc.pianosight.persistence;

public interface IPersistenceNotifier {
    public void callback(Object resource);
}
