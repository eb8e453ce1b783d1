// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestDefaults (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.nio.file.Files;
import java.nio.file.Path;

import com.dragonminez.common.config.ConfigManager;

/** Whether the default sagas are to be written: the gameplay config says so and the sagas folder is empty. */
public final class QuestDefaults {
    private QuestDefaults() {
    }

    public static boolean shouldCreateDefaults() {
        Path sagas = ConfigManager.configDir().resolve("sagas");
        return Boolean.TRUE.equals(ConfigManager.getServerConfig().getGameplay().getCreateDefaultSagas()) && !Files.isDirectory(sagas);
    }
}
