package com.zallezo.meams.field;

public final class PluginTask implements Runnable {
    public final int mode;
    public final SttPlugin plugin;

    public PluginTask(final SttPlugin plugin, final int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Mode 0 frees on destroy, mode 1 queues the idle free, and any other value frees the
        // model at once; SttPlugin passes 2 for that last case.
        switch (mode) {
            case 0:
                SttPlugin.freeOnDestroy(plugin);
                break;

            case 1:
                SttPlugin.scheduleIdleFree(plugin);
                break;

            default:
                SttPlugin.freeModelNow(plugin);
                break;
        }
    }
}
