package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.tournament.TournamentArena;

import java.io.InputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Baut das Universale Schlachtfeld in seine Dimension.
 *
 * <p>
 * Die Schematic unter {@code /data/dmzsparking/structures/universal_arena.schem} wird einmal gelesen und dann in Zeitscheiben pro Tick gebaut. Der Fortschritt wird in der Welt gespeichert, damit ein unterbrochener Bau nach einem Neustart weiterlaeuft.
 *
 * <p>
 * Ohne Spieler in der Dimension werden pro Tick 25 ms aufgewendet, mit Spielern nur 8 ms. Nach dem Bau wird der Ring in Abstaenden mit der Schematic verglichen und repariert.
 */
@Mod.EventBusSubscriber(modid = DMZSparking.MOD_ID)
public final class ArenaBuilder {

    /**
     * Dimension in der die Arena sein soll
     */
    private static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath(DMZSparking.MOD_ID, "universal_arena"));

    /**
     * Pfad der Schematic in den Mod-Ressourcen.
     */
    private static final String PATH = "/data/" + DMZSparking.MOD_ID + "/structures/universal_arena.schem";

    /**
     * Bauzeit pro Tick in Millisekunden, ohne Spieler in der Dimension.
     */
    private static final int MS_EMPTY = 25;

    /**
     * Bauzeit pro Tick in Millisekunden, mit Spielern in der Dimension.
     */
    private static final int MS_OCCUPIED = 8;

    /**
     * setBlock-Flags fuer den Bau: Clients benachrichtigen, keine Formupdates der Nachbarn.
     */
    private static final int PLACE_MODE = 18;

    /**
     * Schichten ueber dem Weltboden, auf denen die Schematic aufsetzt.
     */
    private static final int GROUND_LAYERS = 9;

    /**
     * Hoehe der Kampfflaeche ueber dem Boden der Schematic.
     */
    private static final int AREA_IN_BLUEPRINT = 2;

    /**
     * Block, an dem eine bereits stehende Arena erkannt wird.
     */
    private static final ResourceLocation FIGHT_AREA = ResourceLocation.fromNamespaceAndPath(
            DMZSparking.MOD_ID, "colored_stone_0");

    /**
     * Gelesene Schematic, null wenn sie fehlt oder unlesbar ist.
     */
    private static Blueprint plan;

    /**
     * Ob die Schematic schon gelesen wurde.
     */
    private static boolean hasRead;

    /**
     * Laufender Baulauf, sonst null.
     */
    private static Job running;

    /**
     * Ob die Zuschauer seit dem Serverstart schon gesetzt wurden.
     */
    private static boolean crowdChecked;
    /**
     * This is the number of ticks counted while players are present before a repair pass starts.
     * At 20 ticks per second, 600 ticks is 30 seconds.
     */
    private static final int CARE_SPACING = 600;
    /**
     * This caps the cells checked per tick during a repair pass, regardless of elapsed time.
     */
    private static final int UPKEEP_PER_TICK = 4000;
    private static int upkeepClock;
    private static Upkeep upkeepState;

    private static final class Upkeep {
        final ServerLevel level;
        final BlockPos cornerPos;
        int pointer;
        int repaired;

        Upkeep(ServerLevel level, BlockPos cornerPos) {
            this.level = level;
            this.cornerPos = cornerPos;
        }
    }

    private ArenaBuilder() {
    }

    private record Blueprint(int width, int height, int length, BlockState[] palette, byte[] data) {
        int cells() {
            return width * height * length;
        }
    }

    /**
     * Ein Baulauf.
     */
    private static final class Job {
        final ServerLevel level;
        final BlockPos cornerPos;
        int pointer;
        int placed;

        Job(ServerLevel level, BlockPos cornerPos) {
            this.level = level;
            this.cornerPos = cornerPos;
        }
    }

    /**
     * Merkt sich den Baufortschritt in der Welt.
     */
    public static final class Progress extends SavedData {
        private static final String NAME = DMZSparking.MOD_ID + "_universal_arena";

        int pointer;
        boolean finished;

        static Progress of(ServerLevel level) {
            return level.m_8895_().m_164861_(Progress::load, Progress::new, NAME);
        }

        static Progress load(CompoundTag tag) {
            Progress p = new Progress();
            // Missing keys read as 0 and false, so a world without saved data starts the build at
            // cell 0. The tag names must stay unchanged for existing worlds to resume.
            p.pointer = tag.m_128451_("zeiger");
            p.finished = tag.m_128471_("fertig");
            return p;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("zeiger", this.pointer);
            tag.m_128379_("fertig", this.finished);
            return tag;
        }
    }

    private static Blueprint read() {
        // hasRead is set before the attempt, so a missing or broken file is not retried until
        // serverStopped clears it.
        if (hasRead) {
            return plan;
        }
        hasRead = true;
        try (InputStream flow = DMZSparking.class.getResourceAsStream(PATH)) {
            if (flow == null) {
                DMZSparking.LOGGER.warn("[Arena] {} is missing - the dimension stays empty.", PATH);
                return null;
            }
            CompoundTag t = NbtIo.m_128939_(flow);
            // The mask reads the stored 16-bit value as unsigned, so a raw -1 becomes 65535.
            int b = t.m_128448_("Width") & 0xFFFF;
            int h = t.m_128448_("Height") & 0xFFFF;
            int l = t.m_128448_("Length") & 0xFFFF;

            CompoundTag pal = t.m_128469_("Palette");
            // The array has one slot per palette entry. An index outside that range throws, and
            // the catch below leaves plan null. A slot no entry points to stays null and is
            // skipped when building.
            BlockState[] states = new BlockState[pal.m_128440_()];
            for (String name : pal.m_128431_()) {
                states[pal.m_128451_(name)] = state(name);
            }
            plan = new Blueprint(b, h, l, states, t.m_128463_("BlockData"));
            DMZSparking.LOGGER.info("[Arena] Blueprint read: {} x {} x {}, {} block types.", b, h, l, states.length);
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Arena] Blueprint is unreadable.", e);
            plan = null;
        }
        return plan;
    }

    private static BlockState state(String entry) {
        try {
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), entry, false).f_234748_();
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Arena] Unknown block '{}' - stays air.", entry);
            return Blocks.f_50016_.m_49966_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        // Only the END phase of the server-side arena dimension is handled. Ticks of every other
        // level return here.
        if (incoming.phase != TickEvent.Phase.END || !(incoming.level instanceof ServerLevel level) || level.m_46472_() != DIMENSION) {
            return;
        }

        // Laufenden Bau fortsetzen.
        if (running != null) {
            continueBuild();
            return;
        }
        Blueprint p = read();
        if (p == null) {
            return;
        }

        Progress progress = Progress.of(level);
        if (progress.finished) {
            // Zuschauer einmal setzen, sobald ein Spieler da ist.
            if (!crowdChecked && !level.m_6907_().isEmpty()) {
                crowdChecked = true;
                Spectators.set(level, cornerPos(level, p));
            }
            upkeep(level, p);
            return;
        }

        int baseBlock = ground(level);

        // The job resumes at the saved pointer. Cells before it are not revisited by the build;
        // later repair passes do cover them.
        running = new Job(level, cornerPos(level, p));
        running.pointer = progress.pointer;
        DMZSparking.LOGGER.info("[Arena] Build {} at cell {} of {}. Level floor y={}, ground y={}, fighting surface at y={}.",
                progress.pointer > 0 ? "resumes" : "starts", progress.pointer, p.cells(),
                level.m_141937_(), baseBlock, baseBlock + AREA_IN_BLUEPRINT);
    }

    /** Prueft die Saeule bei x=0, z=0 auf den Block der Kampfflaeche. */
    static boolean alreadyStands(ServerLevel level) {
        for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
            Block block = level.m_8055_(new BlockPos(0, y, 0)).m_60734_();
            if (FIGHT_AREA.equals(ForgeRegistries.BLOCKS.getKey(block))) {
                return true;
            }
        }
        return false;
    }

    private static int ground(ServerLevel level) {
        return level.m_141937_() + GROUND_LAYERS;
    }

    private static BlockPos cornerPos(ServerLevel level, Blueprint p) {
        // This centres the blueprint on x=0, z=0, with its bottom GROUND_LAYERS above the level
        // floor. For example, width 101 gives x = -50, because integer division rounds toward
        // zero.
        return new BlockPos(-p.width() / 2, ground(level), -p.length() / 2);
    }

    /**
     * Vergleicht den Ring in Abstaenden mit der Schematic und setzt abweichende Bloecke neu, solange Spieler in der Dimension sind.
     */
    private static void upkeep(ServerLevel level, Blueprint p) {
        if (upkeepState == null) {
            // Nur mit Spielern zaehlen; alle CARE_SPACING Ticks einen Durchgang starten.
            if (level.m_6907_().isEmpty() || ++upkeepClock < CARE_SPACING) {
                return;
            }
            upkeepClock = 0;
            // The tick that starts a pass checks no cells.
            upkeepState = new Upkeep(level, cornerPos(level, p));
            return;
        }

        // Selbe Zellreihenfolge wie beim Bau, hoechstens UPKEEP_PER_TICK Zellen pro Tick.
        int fields = p.cells();
        for (int n = 0; n < UPKEEP_PER_TICK && upkeepState.pointer < fields; n++) {
            int i = upkeepState.pointer++;
            int x = i % p.width();
            // Cells are ordered x fastest, then z, then y. For width 10 and length 4, i = 57 gives
            // x = 7, z = 5 % 4 = 1, and y = 57 / 40 = 1.
            int y = i / (p.width() * p.length());
            int z = i / p.width() % p.length();
            // & 0xFF turns each byte into an index from 0 to 255, so a byte of -1 selects entry
            // 255.
            BlockState expected = p.palette()[p.data()[i] & 0xFF];
            if (expected == null || expected.m_60795_()) {
                // Air and unresolved entries are not enforced, so blocks standing where the
                // blueprint has air are kept.
                continue;
            }
            BlockPos cell = upkeepState.cornerPos.m_7918_(x, y, z);

            // Nur geladene Chunks pruefen.
            if (level.m_7726_().m_7131_(cell.m_123341_() >> 4, cell.m_123343_() >> 4) == null) {
                continue;
            }
            if (!level.m_8055_(cell).equals(expected)) {
                // Flag 2 lacks the 16 that PLACE_MODE adds, so repairs do not suppress neighbour
                // shape updates.
                level.m_7731_(cell, expected, 2);
                upkeepState.repaired++;
            }
        }

        if (upkeepState.pointer >= fields) {
            if (upkeepState.repaired > 0) {
                DMZSparking.LOGGER.info("[Arena] Ring repaired, {} blocks placed.", upkeepState.repaired);
            }
            upkeepState = null;
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent incoming) {
        // Every static is cleared so that the next server started in the same process rereads the
        // blueprint and begins from saved data.
        TournamentArena.forgetFootprints();
        ArenaSpawnGuard.forget();
        crowdChecked = false;
        running = null;
        upkeepState = null;
        upkeepClock = 0;
        plan = null;
        hasRead = false;
    }

    private static void continueBuild() {
        // plan is non-null here. A Job is only created after read() returned a blueprint, and
        // serverStopped clears both together.
        Blueprint p = plan;
        // Ohne Spieler in der Dimension mehr Zeit pro Tick.
        long end = System.nanoTime() + (running.level.m_6907_().isEmpty() ? MS_EMPTY : MS_OCCUPIED) * 1_000_000L;
        int placed = 0;

        // Die Uhr nur alle 1024 Zellen abfragen.
        int checked = 0;
        // The clock is read only when checked is 0, 1024, 2048 and so on. The first cell of each
        // tick therefore always consults it, and up to 1023 cells can run past the deadline.
        while (running.pointer < p.cells() && ((checked++ & 0x3FF) != 0 || System.nanoTime() <= end)) {
            int i = running.pointer++;

            BlockState state = p.palette()[p.data()[i] & 0xFF];
            if (state == null || state.m_60795_()) {
                continue;
            }
            int x = i % p.width();
            int y = i / (p.width() * p.length());
            int z = i / p.width() % p.length();
            placed++;
            BlockPos at = running.cornerPos.m_7918_(x, y, z);
            // Nur setzen, was abweicht.
            if (!running.level.m_8055_(at).equals(state)) {
                running.level.m_7731_(at, state, PLACE_MODE);
                running.placed++;
            }
        }

        // The pointer is stored after every slice, so the saved data always matches the last
        // processed cell.
        Progress progress = Progress.of(running.level);
        progress.pointer = running.pointer;
        progress.m_77762_();

        // crowdChecked stays false here. Once a player is in the dimension, the finished branch in
        // tick calls Spectators.set again.
        if (running.pointer >= p.cells()) {
            progress.finished = true;
            progress.m_77762_();
            DMZSparking.LOGGER.info("[Arena] Build finished, {} blocks placed.", running.placed);
            Spectators.set(running.level, running.cornerPos);
            running = null;
        }
    }
}
