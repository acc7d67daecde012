package com.welvoza.iiyh;

// Receives the results of plugin calls
public interface PluginCallback {
    /**
     * Receives a result string, e.g. when the gallery dialog is closed.
     */
    public void onSuccess(String data);
    public void onError(String errorMsg);
}
