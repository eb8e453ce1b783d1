package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fixtures of Vegeta's palace: five armour stands in the armoury, dressed in
 * DragonMineZ' Saiyan and Raditz armour, with all slots locked. Each stand is
 * placed once its palace chunk is built and loaded; the decision per stand is
 * kept in a SavedData record so nothing is placed twice.
 *
 * <p>Also holds the checks for the spaceport's pod templates and the parked
 * pod block.
 */
public final class PalaceFixtures {

    /** Ticks between passes. */
    private static final int EVERY = 40;
    /** Distance up to which a stand of ours counts as already there. */
    private static final double ADOPT = 4.0;
    /** DisabledSlots mask: every slot locked against taking, replacing and placing. */
    static final int ALL_SLOTS_LOCKED = 0x3F3F3F;

    /** Entity tag of the stands. */
    public static final String TAG = "dmzsparking.palace_fixture";
    /** Persistent data key holding the fixture id of our stands. */
    static final String ID_KEY = "dmzsparking_ausstattung";

    /** Yaw facing east. */
    private static final float FACING_EAST = -90F;

    /** A fixed stand: fixture id, feet position, yaw and armour set. */
    record Stand(String id, BlockPos feet, float yaw, String set) {
        Vec3 at() {
            return Vec3.m_82539_(feet);
        }
    }

    /** The stands of the armoury. */
    static final List<Stand> STANDS = List.of(
        new Stand("ruestkammer_staender_1", new BlockPos(-39, 180, -210), FACING_EAST, "vegeta_saiyan_armor"),
        new Stand("ruestkammer_staender_2", new BlockPos(-39, 180, -208), FACING_EAST, "raditz_armor"),
        new Stand("ruestkammer_staender_3", new BlockPos(-39, 180, -206), FACING_EAST, "vegeta_saiyan_armor"),
        new Stand("ruestkammer_staender_4", new BlockPos(-39, 180, -204), FACING_EAST, "raditz_armor"),
        new Stand("ruestkammer_staender_5", new BlockPos(-39, 180, -202), FACING_EAST, "vegeta_saiyan_armor"));

    /** The guard's armour sets — the Saiyan armour and Raditz's armour; any other set is not the guard's gear. */
    static final Set<String> GUARD_SETS = Set.of("vegeta_saiyan_armor", "raditz_armor");

    /* ----- Spaceport pods ----- */

    /** Structure templates that carry a parked pod. */
    static final List<String> POD_TEMPLATES = List.of(
        "vegeta_weg/c_p15_m14", "vegeta_weg/c_p15_m16",
        "vegeta_weg/c_p16_m14", "vegeta_weg/c_p16_m16",
        "vegeta_orte/pod_platz");

    /**
     * The block that stands in for a pod in the templates — a block of our own,
     * not DragonMineZ' pod entity, which would be spawned again with every placing.
     */
    static final String PARKED_POD = "dmzsparking:parked_pod";

    /** The decisions recorded per stand. */
    static final String PLACED = "gesetzt";
    static final String TAKEN_OVER = "uebernommen";
    static final String OCCUPIED = "belegt";

    /** A missing armour set is logged only once. */
    private static boolean missingLogged;

    private PalaceFixtures() {
    }

    /**
     * The pass: every {@value #EVERY} ticks, decides each undecided stand whose
     * palace slice is done and whose chunk is loaded and ticking.
     */
    static void pass(ServerLevel world, VegetaPalaceBuilder.Index index, VegetaPalaceBuilder.Progress progress) {
        // Runs only on ticks that are a multiple of EVERY. Without an index no stand can be
        // matched to a palace slice, so nothing is done.
        if (world.m_46467_() % EVERY != 0L || index == null) {
            return;
        }
        Record record = Record.of(world);
        // Fast exit once every stand has a decision. The size test alone is not enough, because
        // the record may hold ids that are not in STANDS; allMatch confirms each stand's own id.
        if (record.decided.size() >= STANDS.size()
            && STANDS.stream().allMatch(s -> record.decided.containsKey(s.id()))) {
            return;
        }
        for (Stand stand : STANDS) {
            if (record.decided.containsKey(stand.id())) {
                continue;
            }
            String slice = sliceKey(index, stand.feet());
            // A stand waits until its palace slice is marked done, so it is not placed before the
            // palace is built around it. A stand outside any palace slice is never decided.
            if (slice == null || !progress.done.contains(slice)) {
                continue;
            }
            ChunkPos chunk = new ChunkPos(stand.feet());
            // The chunk must be present and ticking. Otherwise the stand stays undecided and is
            // tried again on a later pass.
            if (world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null && world.m_143319_(chunk.m_45588_())) {
                decide(world, record, stand);
            }
        }
    }

    /**
     * Order matters. Adopting comes first so an existing stand is never doubled. TAKEN_OVER,
     * OCCUPIED and PLACED are final. A missing set or a failed add records nothing and is retried
     * on every pass.
     */
    private static void decide(ServerLevel world, Record record, Stand stand) {
        // A stand of ours already nearby is taken over instead of placing a second one.
        ArmorStand found = adopt(world, stand);
        if (found != null) {
            record.decide(stand.id(), TAKEN_OVER);
            DMZSparking.LOGGER.info("[Vegeta] fixture {}: a stand of ours already there at {} - taken over, not doubled.",
                stand.id(), fmt(found.m_20182_()));
            return;
        }
        BlockPos feet = stand.feet();
        boolean free = free(world, feet);
        if (!free) {
            record.decide(stand.id(), OCCUPIED);
            DMZSparking.LOGGER.info("[Vegeta] fixture {} given up: spot {} occupied - below {}, at feet {}, over head {}; rule 'floor sturdy, feet and head free' = false.",
                stand.id(), feet.m_123344_(), name(world, feet.m_7495_()), name(world, feet), name(world, feet.m_7494_()));
            return;
        }
        ItemStack[] suit = suit(stand.set());
        if (suit == null) {
            // The flag is static and shared by all stands, so after the first missing set no other
            // missing set is logged until restart.
            if (!missingLogged) {
                missingLogged = true;
                DMZSparking.LOGGER.error("[Vegeta] fixture {}: DragonMineZ has no armour set '{}' in this pack - no stand placed, nothing written down.",
                    stand.id(), stand.set());
            }
            return;
        }
        ArmorStand placed = create(world, stand, suit);
        if (placed == null || !world.m_7967_(placed)) {
            // Nothing recorded, so the stand is tried again on a later pass.
            DMZSparking.LOGGER.warn("[Vegeta] fixture {} could not be placed at {} - tried again later.",
                stand.id(), feet.m_123344_());
            return;
        }
        // Recorded only after the stand was actually added.
        record.decide(stand.id(), PLACED);
        DMZSparking.LOGGER.info("[Vegeta] fixture {} placed: {} at {} yaw {}; below {}, at feet {}, over head {}; rule 'floor sturdy, feet and head free' = true ({}).",
            stand.id(), stand.set(), fmt(placed.m_20182_()), stand.yaw(), name(world, feet.m_7495_()),
            name(world, feet), name(world, feet.m_7494_()), placed.m_20148_());
    }

    /** A living stand of ours with this fixture id within reach, or null. */
    private static ArmorStand adopt(ServerLevel world, Stand stand) {
        // The box is a cube reaching ADOPT blocks from the feet on each axis (8×8×8), not a
        // sphere. Only living stands carrying this exact fixture id count. Stands of other
        // fixtures are ignored, and the first match wins.
        List<ArmorStand> found = world.m_6443_(ArmorStand.class,
            new AABB(stand.at(), stand.at()).m_82400_(ADOPT),
            e -> e.m_6084_() && stand.id().equals(e.getPersistentData().m_128461_(ID_KEY)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Block below sturdy on top, feet and head free. */
    private static boolean free(ServerLevel world, BlockPos feet) {
        BlockPos below = feet.m_7495_();
        // All three conditions must hold: the floor must be sturdy on its top face, and the feet
        // and head blocks must be free.
        return world.m_8055_(below).m_60783_(world, below, Direction.UP)
            && world.m_8055_(feet).m_60795_()
            && world.m_8055_(feet.m_7494_()).m_60795_();
    }

    /** Chest, leggings, boots of the set – or null as soon as a piece is missing from the pack. */
    private static ItemStack[] suit(String set) {
        // The array order (chest, legs, feet) is the order create() reads by index. Item ids are
        // built as "dragonminez:" + set + part, for example "dragonminez:raditz_armor_boots".
        ItemStack[] out = new ItemStack[3];
        String[] parts = {"_chestplate", "_leggings", "_boots"};
        for (int k = 0; k < parts.length; k++) {
            ResourceLocation id = ResourceLocation.m_135820_("dragonminez:" + set + parts[k]);
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // Items.f_41852_ is treated as missing just like null, so a partial set gives no stand
            // at all.
            if (item == null || item == Items.f_41852_) {
                return null;
            }
            out[k] = new ItemStack(item);
        }
        return out;
    }

    /** The stand entity: positioned, dressed, all slots locked, invulnerable and tagged. */
    private static ArmorStand create(ServerLevel world, Stand stand, ItemStack[] suit) {
        ArmorStand body = EntityType.f_20529_.m_20615_(world);
        if (body == null) {
            return null;
        }
        Vec3 at = stand.at();
        // The stand is placed at the block's corner point as given by at(). The yaw is also set
        // for body and head below, so the whole stand faces the same way.
        body.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, stand.yaw(), 0F);
        body.m_8061_(EquipmentSlot.CHEST, suit[0]);
        body.m_8061_(EquipmentSlot.LEGS, suit[1]);
        body.m_8061_(EquipmentSlot.FEET, suit[2]);
        // DisabledSlots is applied by writing the stand's own tag and reading it back, so every
        // other saved field is kept unchanged.
        CompoundTag form = body.m_20240_(new CompoundTag());
        form.m_128405_("DisabledSlots", ALL_SLOTS_LOCKED);
        body.m_20258_(form);
        body.m_20331_(true);
        body.m_5618_(stand.yaw());
        body.m_5616_(stand.yaw());
        body.m_20049_(TAG);
        // adopt() matches on this id. Renaming ID_KEY or a stand id orphans stands already in the
        // world, and the next pass would place doubles.
        body.getPersistentData().m_128359_(ID_KEY, stand.id());
        return body;
    }

    /** Key of the palace slice containing the position's chunk, or null if there is none. */
    static String sliceKey(VegetaPalaceBuilder.Index index, BlockPos at) {
        // Shifting by 4 gives chunk coordinates that round down for negatives: x -39 gives -3, and
        // z -210 gives -14.
        int cx = at.m_123341_() >> 4;
        int cz = at.m_123343_() >> 4;
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            // Only slices of the set "palast" count. A matching chunk in another set gives null.
            if (s.set().equals("palast") && s.chunkX() == cx && s.chunkZ() == cz) {
                return s.key();
            }
        }
        return null;
    }

    /** The block id at a position, for the log. */
    private static String name(ServerLevel world, BlockPos at) {
        // String.valueOf turns a null registry key into "null" instead of throwing.
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(world.m_8055_(at).m_60734_()));
    }

    private static String fmt(Vec3 v) {
        // Locale.ROOT keeps a decimal point in the log regardless of the server's locale.
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** Persistent record of the decisions, per stand. */
    static final class Record extends SavedData {
        static final String NAME = "dmzsparking_vegeta_ausstattung";

        /**
         * Insertion order is kept, so the saved tag lists decisions in the order they were made.
         * Values are stored as read, including ones unknown here.
         */
        final Map<String, String> decided = new LinkedHashMap<>();

        static Record of(ServerLevel world) {
            return world.m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        static Record load(CompoundTag t) {
            Record r = new Record();
            CompoundTag all = t.m_128469_("entschieden");
            for (String id : all.m_128431_()) {
                r.decided.put(id, all.m_128461_(id));
            }
            return r;
        }

        /**
         * Marks the data dirty so the decision is written out. Putting into decided directly, as
         * check() does, skips that.
         */
        void decide(String id, String what) {
            decided.put(id, what);
            m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            CompoundTag all = new CompoundTag();
            // Each entry is saved as a string under its fixture id inside "entschieden".
            decided.forEach(all::m_128359_);
            t.m_128365_("entschieden", all);
            return t;
        }
    }

    /* ----- checks ----- */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<BlockPos> spots = new HashSet<>();
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        for (Stand s : STANDS) {
            if (!ids.add(s.id())) {
                wrong.add("fixture named twice: " + s.id());
            }
            if (!spots.add(s.feet())) {
                wrong.add("two fixtures on " + s.feet().m_123344_());
            }
            if (index != null && sliceKey(index, s.feet()) == null) {
                wrong.add("fixture " + s.id() + " lies on no palace slice");
            }
            // This only checks that the id is well-formed. Whether DragonMineZ has the items is
            // settled at placing time by suit().
            if (ResourceLocation.m_135820_("dragonminez:" + s.set() + "_chestplate") == null) {
                wrong.add("fixture " + s.id() + " names no well-formed set: " + s.set());
            }
            if (!guardSet(s.set())) {
                wrong.add("fixture " + s.id() + " wears " + s.set() + ", not Saiyan guard gear");
            }
        }
        // Negative control: another set must not count as the guard's gear.
        if (guardSet("vegeta_namek_armor")) {
            wrong.add("counter-check: the Frieza-force pattern counts as the guard's gear");
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!locks(ALL_SLOTS_LOCKED, slot)) {
                wrong.add("the stands' lock leaves slot " + slot + " open");
            }
        }
        // The same mask with the chest's bit+8 cleared must fail locks(), which shows that each of
        // the three groups is tested separately.
        if (locks(ALL_SLOTS_LOCKED & ~(1 << (EquipmentSlot.CHEST.m_20750_() + 8)), EquipmentSlot.CHEST)) {
            wrong.add("counter-check: a lock without 'no taking' on the chest counts as locked");
        }
        // Pod templates without DragonMineZ' pod entity, and the parked pod block registered without item or drop.
        wrong.addAll(checkPodTemplates());
        wrong.addAll(checkPodRegistry());
        // The record must read back what was saved.
        if (!Record.load(new CompoundTag()).decided.isEmpty()) {
            wrong.add("an empty fixture record does not read as 'nothing decided'");
        }
        Record r = new Record();
        r.decided.put(STANDS.get(0).id(), PLACED);
        r.decided.put(STANDS.get(1).id(), OCCUPIED);
        // An id and a value unknown to this class must also survive the round trip.
        r.decided.put("later_fixture", "spaeter");
        Record back = Record.load(r.m_7176_(new CompoundTag()));
        if (!back.decided.equals(r.decided)) {
            wrong.add("a fixture record does not survive saving and loading");
        }
        return wrong;
    }

    /** Whether the set is one of the guard's armour sets. */
    static boolean guardSet(String set) {
        return GUARD_SETS.contains(set);
    }

    /** Each of the three slot locks must be set. */
    static boolean locks(int mask, EquipmentSlot slot) {
        int bit = slot.m_20750_();
        return (mask & (1 << bit)) != 0 && (mask & (1 << (bit + 8))) != 0 && (mask & (1 << (bit + 16))) != 0;
    }

    /**
     * Checks the pod templates on the classpath, plus negative controls that
     * bad templates are caught.
     */
    static List<String> checkPodTemplates() {
        List<String> wrong = new ArrayList<>();
        for (String name : POD_TEMPLATES) {
            String path = "/data/dmzsparking/structures/" + name + ".nbt";
            try (InputStream in = PalaceFixtures.class.getResourceAsStream(path)) {
                if (in == null) {
                    wrong.add("pod template missing: " + path);
                    continue;
                }
                for (String fault : podTemplateFaults(NbtIo.m_128939_(in))) {
                    wrong.add("pod template " + name + ": " + fault);
                }
            } catch (IOException broken) {
                // Only IOException is turned into a finding. Any other exception while parsing
                // propagates out of check().
                wrong.add("pod template " + name + " unreadable: " + broken);
            }
        }
        // Negative control: a template carrying DragonMineZ' own pod entity must fail the check.
        CompoundTag vehicle = new CompoundTag();
        ListTag palette = new ListTag();
        CompoundTag block = new CompoundTag();
        block.m_128359_("Name", PARKED_POD);
        palette.add(block);
        vehicle.m_128365_("palette", palette);
        ListTag entities = new ListTag();
        CompoundTag pod = new CompoundTag();
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("id", "dragonminez:spacepod");
        pod.m_128365_("nbt", nbt);
        entities.add(pod);
        vehicle.m_128365_("entities", entities);
        if (podTemplateFaults(vehicle).isEmpty()) {
            wrong.add("counter-check: a template carrying DragonMineZ' pod entity passes");
        }
        // Negative control: a template without the pod block must fail the check.
        if (podTemplateFaults(new CompoundTag()).isEmpty()) {
            wrong.add("counter-check: a template without the pod block passes");
        }
        return wrong;
    }

    /** What is wrong with a pod template (empty for a clean one). */
    static List<String> podTemplateFaults(CompoundTag template) {
        List<String> faults = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // Only compound entries (type 10) are read, and each palette block's name goes into a set.
        ListTag palette = template.m_128437_("palette", 10);
        for (int k = 0; k < palette.size(); k++) {
            names.add(palette.m_128728_(k).m_128461_("Name"));
        }
        if (!names.contains(PARKED_POD)) {
            faults.add("no " + PARKED_POD + " in its palette");
        }
        // Any palette name containing "spacepod" is a fault, in any namespace.
        if (names.stream().anyMatch(n -> n.contains("spacepod"))) {
            faults.add("a block named after DragonMineZ' pod entity");
        }
        ListTag entities = template.m_128437_("entities", 10);
        // Every entity is a fault whatever its id, because the template places it again with every
        // placing.
        for (int k = 0; k < entities.size(); k++) {
            faults.add("carries an entity (" + entities.m_128728_(k).m_128469_("nbt").m_128461_("id")
                + ") - placed again with every placing");
        }
        return faults;
    }

    /**
     * The parked pod block must be registered, have no item and drop nothing
     * when broken.
     */
    static List<String> checkPodRegistry() {
        List<String> wrong = new ArrayList<>();
        // The check returns early when ModList.get() is null, so it can run outside the Forge
        // runtime.
        if (ModList.get() == null) {
            return wrong; // nothing to check without the Forge runtime
        }
        ResourceLocation id = ResourceLocation.m_135820_(PARKED_POD);
        if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)) {
            wrong.add("the parked pod block " + PARKED_POD + " is not registered, though the spaceport's templates set it");
            return wrong;
        }
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        // An item registered under the block's id counts as a fault, and so does a block whose
        // item is anything other than Items.f_41852_.
        if (ForgeRegistries.ITEMS.containsKey(id) || block == null || block.m_5456_() != Items.f_41852_) {
            wrong.add("the parked pod has an item - it could be taken and placed as a second pod");
        }
        if (block != null && !BuiltInLootTables.f_78712_.equals(block.m_60589_())) {
            wrong.add("the parked pod drops something when broken: " + block.m_60589_());
        }
        return wrong;
    }
}
