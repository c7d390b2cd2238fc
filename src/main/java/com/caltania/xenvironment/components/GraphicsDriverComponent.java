/*
 * Holds the in-process graphics driver settings of a classic session for as long as it runs. start()
 * applies the Turnip variables that ImitoDriverEnvironment picks for the measured GPU and the
 * selected driver library and, for the PanVK builds that need it, the exact texture decoder of
 * PanvkTextureSettings; stop() puts every variable back in the reverse order.
 */
package com.caltania.xenvironment.components;

import com.caltania.wowmobile.ImitoDriverEnvironment;
import com.caltania.xenvironment.EnvironmentComponent;

public class GraphicsDriverComponent extends EnvironmentComponent {
    private final String renderer;
    private final String vendor;
    private final String library;
    private final boolean exactPanvkTextures;
    private ImitoDriverEnvironment driverEnvironment;
    private PanvkTextureSettings panvkTextures;

    /** library is the selected Vulkan driver path, or null for the system driver. */
    public GraphicsDriverComponent(String renderer, String vendor, String library, boolean exactPanvkTextures) {
        this.renderer = renderer;
        this.vendor = vendor;
        this.library = library;
        this.exactPanvkTextures = exactPanvkTextures;
    }

    @Override
    public synchronized void start() {
        if (driverEnvironment != null) return;
        driverEnvironment = ImitoDriverEnvironment.open(renderer, vendor, library);
        try {
            if (exactPanvkTextures) panvkTextures = PanvkTextureSettings.enable();
        } catch (IllegalStateException error) {
            // The Turnip scope is already applied, so it is undone before the failure leaves.
            driverEnvironment.close();
            driverEnvironment = null;
            throw error;
        }
    }

    @Override
    public synchronized void stop() {
        try {
            if (panvkTextures != null) panvkTextures.restore();
        } finally {
            panvkTextures = null;
            if (driverEnvironment != null) driverEnvironment.close();
            driverEnvironment = null;
        }
    }
}
