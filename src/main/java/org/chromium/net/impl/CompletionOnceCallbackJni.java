/*
 * Sends CompletionOnceCallback native calls to a test instance kept in a lazily created static
 * JniOverride when one is set, or else to a new object whose run forwards directly to
 * NativeMethods.
 */
package org.chromium.net.impl;

class CompletionOnceCallbackJni implements CompletionOnceCallback.Natives {
    private static JniOverride sOverride;

    // Returns the instance set for testing, if any, otherwise the native-backed implementation.
    public static CompletionOnceCallback.Natives get() {
        CompletionOnceCallback.Natives impl;
        if (sOverride != null && (impl = (CompletionOnceCallback.Natives) sOverride.instance) != null) {
            return impl;
        }
        return new CompletionOnceCallbackJni();
    }

    public static void setInstanceForTesting(CompletionOnceCallback.Natives instance) {
        // The holder is created on first use; setting null later makes get fall back to the
        // native-backed object.
        if (sOverride == null) {
            sOverride = JniOverride.create();
        }
        sOverride.instance = instance;
    }

    @Override
    public void run(long callbackPtr, int result) {
        NativeMethods.nativeRun(callbackPtr, result);
    }
}
