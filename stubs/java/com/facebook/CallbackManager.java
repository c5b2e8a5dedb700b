// Stand-in for the Facebook SDK (com.facebook.CallbackManager): holds nothing.
package com.facebook;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
