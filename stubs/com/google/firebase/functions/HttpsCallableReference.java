// Stand-in for Cloud Functions' HttpsCallableReference: calls one of the Callables.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** data is the map of the callable's arguments. */
    public Task<HttpsCallableResult> call(Object data) {
        return StandIn.run(() -> new HttpsCallableResult(Callables.call(name, (Map<?, ?>) data)));
    }
}
