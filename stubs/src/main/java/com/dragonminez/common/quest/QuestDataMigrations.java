// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestDataMigrations (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

public class QuestDataMigrations {
}
