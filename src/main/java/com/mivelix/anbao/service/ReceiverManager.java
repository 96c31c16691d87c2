/*
 * Keeps one process-wide registry of broadcast receivers bound to the application context. Callers
 * first obtain it with init, then register and unregister through it, and can ask
 * isReceiverRegistered before deciding. All methods lock on the instance, so the list and the
 * context registration change together.
 */
package com.mivelix.anbao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers receivers on the application context and remembers them, so that a receiver is not
 * registered twice nor unregistered when it was never registered.
 */
public class ReceiverManager {
    private static ReceiverManager instance;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final Context context;

    private ReceiverManager(Context context) {
        this.context = context;
    }

    public static synchronized ReceiverManager init(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from tying itself to an activity
            // that may be destroyed; the context passed by the first caller wins.
            instance = new ReceiverManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized boolean isReceiverRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
        // The receiver is recorded only after the context call returns, so a registration that
        // throws is not recorded.
        receivers.add(receiver);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
        // The list entry goes first, so isReceiverRegistered already reports false even if the
        // context call throws.
        context.unregisterReceiver(receiver);
    }
}
