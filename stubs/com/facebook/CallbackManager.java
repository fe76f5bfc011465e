/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): the caller's
 * activity hands its activity results to this manager, which passes the ones of the sign-in page on
 * to the callback registered for them.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** What answers one request code's results. */
    interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    /** The manager Factory.create makes: one handler per request code. */
    final class Registry implements CallbackManager {
        private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

        private Registry() {
        }

        public synchronized void register(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler;
            synchronized (this) {
                handler = handlers.get(requestCode);
            }
            if (handler == null) {
                return false;
            }
            handler.onResult(resultCode, data);
            return true;
        }
    }
}
