/*
 * Policy callbacks; accepted, error and revoked name the type, such as base or register.
 */
package com.mirorix.events;

public interface PolicyListener {
    void onPolicyAccepted(String type);

    void onPolicyError(String type);

    void onPolicyRevoked(String type);

    void onPolicyShown();

    void onPolicyReady();
}
