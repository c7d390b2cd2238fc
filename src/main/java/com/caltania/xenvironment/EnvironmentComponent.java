/*
 * One part of the guest environment (X server, shared memory, sound, ...) that is started before
 * the guest programs run and stopped after they end.
 */
package com.caltania.xenvironment;

public abstract class EnvironmentComponent {
    public abstract void start();

    public abstract void stop();
}
