package com.brivivel.android.app;

/**
 * The application: its app stage graphs are built from {@link BrivivelAppModule}.
 */
public class BrivivelApplication extends BaseBrivivelApplication {

    @Override
    protected Object[] getModules(String appStageId) {
        // The stage id passed here is never null, because the base resolves null to the default id
        // first.
        return new Object[]{new BrivivelAppModule(this, appStageId)};
    }
}
