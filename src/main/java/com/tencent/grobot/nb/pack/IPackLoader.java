/*
 * Base for loaders that fetch package info for one game and user: a subclass implements request()
 * and reports each result through callListener to the one registered PackListener.
 */
package com.tencent.grobot.nb.pack;

public abstract class IPackLoader {
    public PackListener listener = null;
    public final String gameId;
    public final String openId;
    public final boolean isDebug;

    public IPackLoader(final String gameId, final String openId, final boolean isDebug) {
        this.gameId = gameId;
        this.openId = openId;
        this.isDebug = isDebug;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void callListener(int resultCode, PackageInfo info, boolean forced) {
        if (listener != null) {
            listener.onReceivePackInfo(this, resultCode, info, forced);
        }
    }

    public void listener(PackListener listener) {
        this.listener = listener;
    }

    public abstract void request();
}
