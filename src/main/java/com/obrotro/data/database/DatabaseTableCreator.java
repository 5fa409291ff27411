/*
 * Callback run once the server's table structure has been rebuilt locally.
 */
package com.obrotro.data.database;

public interface DatabaseTableCreator {

    public void onTableCreationReady(String key, Object item);


}
