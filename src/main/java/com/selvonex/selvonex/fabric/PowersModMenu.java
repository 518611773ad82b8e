package com.selvonex.selvonex.fabric;

import com.selvonex.selvonex.ExampleModClient;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Optional Mod Menu enrollment for the shared settings screen. */
public final class PowersModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen, so settingsScreen must accept it.
        return ExampleModClient::settingsScreen;
    }
}
