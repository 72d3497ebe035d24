// Stand-in for React Native's Promise: the host hands one to each asynchronous method and passes its
// outcome back to JS.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
