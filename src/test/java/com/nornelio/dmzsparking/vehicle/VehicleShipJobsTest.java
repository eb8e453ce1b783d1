package com.nornelio.dmzsparking.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.io.TempDir;

/** Ships as a player gets, sets down, uses and packs them, and the player's vehicle commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VehicleShipJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The operator switches one ship's recipe off: its recipe's condition keeps it out.
        java.nio.file.Files.createDirectories(dir.resolve("config/dmzsparking"));
        java.nio.file.Files.writeString(dir.resolve("config/dmzsparking/ship-yard.toml"), "[shipYard.king_cold]\n\tcraft = false\n");
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** Dev right-clicks the air with the item of the mod in his main hand (his own, else given), as the host's line does. */
    private static String use(String item) {
        return host.run("use dmzsparking:" + item) + host.run("tick 1");
    }

    /** The same with this stack, one of his capsules, taken into his main hand. */
    private static String use(ItemStack stack) {
        host.player().m_21008_(InteractionHand.MAIN_HAND, stack);
        return use(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_());
    }

    private static String at(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static ItemStack capsule(String kind) {
        return host.player().m_150109_().f_35974_.stream()
                .filter(st -> st.m_41720_() == VehicleRegistration.SHIP_ITEM.get() && kind.equals(VehicleItem.kind(st).id()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + kind + " capsule in the inventory"));
    }

    /** The kit, the capsule's placing card, the build, the ship's seat and helm, packing it up again. */
    @Test
    @Order(1)
    void kitCapsulePlaceUseAndPack() {
        host.run("deop");
        String kit = use("ship_kit_transporter");
        assertTrue(kit.contains("[to Dev] Kit done: Transporter"), kit);
        assertTrue(host.run("/dmzsparking vehicle where").contains(": packed in its capsule"));

        String preview = use(capsule("transporter"));
        assertTrue(preview.contains("ChoiceScreen \"Transporter\""), preview);
        assertTrue(host.run("screen").contains("Place preview: Transporter"));
        // The card's option, then its Confirm: the confirm's command goes to the server as Dev's own.
        String placed = host.run("click Confirm #1") + host.run("click Confirm #2") + host.run("tick 20");
        assertTrue(placed.contains("[to Dev] Place started") && placed.contains("complete at"), placed);
        String where = host.run("/dmzsparking vehicle where");
        assertTrue(where.contains(": parked at "), where);
        ServerLevel level = host.player().m_284548_();
        VehicleRegistry.Placed ship = VehicleRegistry.near(level).get(0);
        BlockPos anchor = ship.anchor();
        assertTrue(level.m_8055_(anchor).m_60734_() instanceof VehicleAnchorBlock);

        // Dev steps in front of the pilot seat. The hull stays: his break of the anchor is refused.
        ServerPlayer p = host.player();
        p.m_6021_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 3.5);
        p.m_146922_(180f);
        p.m_146926_(0f);
        String smash = host.run("break " + at(anchor));
        assertTrue(smash.contains("it stays") && smash.contains("[to Dev action bar] Furnish fixed"), smash);

        // He right-clicks the seat.
        String sat = host.run("useblock " + at(anchor)) + host.run("tick 2");
        assertTrue(sat.contains("Dev sits on seat_pilot (pilot) of transporter") && sat.contains("StarChartPage"), sat);
        assertTrue(p.m_20202_() instanceof VehicleSeat, "Dev does not sit: " + p.m_20202_());
        // Sneaking off: the seat's exit stands on the ground, so Dev steps out.
        String exit = host.run("sneak");
        assertTrue(exit.contains("[Vehicle] exit R-2 for Dev: out at ") && exit.contains("under stone, feet air, head air -> passes")
                && !(p.m_20202_() instanceof VehicleSeat), exit);
        // He stands where the exit is, not on the seat.
        java.util.regex.Matcher out = java.util.regex.Pattern.compile("exit R-2 for Dev: out at (\\S+) (\\S+) (\\S+):").matcher(exit);
        assertTrue(out.find() && new Vec3(Double.parseDouble(out.group(1)), Double.parseDouble(out.group(2)),
                Double.parseDouble(out.group(3))).m_82554_(p.m_20182_()) < 0.01, "Dev is at " + p.m_20182_() + ":\n" + exit);

        // He steps off the deck's edge, back to where he stood, and packs the ship.
        p.m_6021_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 3.5);
        assertTrue((host.run("/dmzsparking vehicle pack") + host.run("tick 1")).contains("ChoiceScreen \"Transporter\""));
        String packed = host.run("click Confirm #1") + host.run("click Confirm #2") + host.run("tick 40");
        assertTrue(packed.contains("[to Dev] Packed") && packed.contains("taken away"), packed);
        assertTrue(host.run("/dmzsparking vehicle where").lines()
                .anyMatch(l -> l.startsWith("[to Dev] transporter ") && l.endsWith(": packed in its capsule")));
        assertTrue(!(level.m_8055_(anchor).m_60734_() instanceof VehicleAnchorBlock), "the anchor stays after packing");
        assertTrue(host.run("/dmzsparking vehicle pack").contains("[to Dev] No own near"));
    }

    /** The helm's star chart sets a course: refused while the world is locked, then the ship lifts off for Vegeta. */
    @Test
    @Order(9)
    void voyageFromTheStarChart() {
        host.run("deop");
        ServerPlayer p = host.player();
        p.m_8127_();
        p.m_6021_(40.5, 65, 40.5);
        p.m_146922_(180f);
        use("ship_kit_transporter");
        use(capsule("transporter"));
        host.run("/dmzsparking vehicle place confirm");
        host.run("tick 20");
        ServerLevel level = p.m_284548_();
        BlockPos anchor = VehicleRegistry.near(level).stream().map(VehicleRegistry.Placed::anchor)
                .filter(a -> a.m_123341_() > 20).findFirst().orElseThrow();
        p.m_6021_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 3.5);
        p.m_146922_(180f);
        p.m_146926_(0f);
        host.run("useblock " + at(anchor));
        host.run("tick 2");
        assertTrue(p.m_20202_() instanceof VehicleSeat, "Dev does not sit at the helm");
        int from = host.output().length();
        com.nornelio.dmzsparking.divine.SparkingNetwork.sendPodCourse("@ship:sparking_vegeta", true);
        host.run("tick 2");
        assertTrue(host.output().substring(from).contains("[to Dev action bar] Travel unknown"), host.output().substring(from));

        // Vegeta opens for Dev; its ground lies round its pod point there.
        p.m_20049_("dmzsparking.vegeta_unlocked");
        from = host.output().length();
        com.nornelio.dmzsparking.divine.SparkingNetwork.sendPodCourse("@ship:sparking_vegeta", true);
        host.run("tick 2");
        assertTrue(host.output().substring(from).contains("[to Dev action bar] Travel started"));
        for (int i = 0; i < 3; i++) host.run("tick 100");
        String flight = host.output().substring(from);
        assertTrue(flight.contains("lifts off from minecraft:overworld") && flight.contains("Dev left the sky of EARTH - in space")
                && flight.matches("(?s).*will come down at 232, \\d+, -216 in dmzsparking:vegeta.*"), flight);
        assertTrue(p.m_20202_() instanceof ShipHull, "Dev is not aboard the flying hull: " + p.m_20202_());
        assertTrue(host.run("/dmzsparking vehicle where").contains(": on its way to dmzsparking:vegeta (flight)"));
        from = host.output().length();
        com.nornelio.dmzsparking.divine.SparkingNetwork.sendPodCourse("@ship!", true);
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("[to Dev action bar] Travel cancel late"));

        // Walking aboard the flying hull: stand up, walk the deck (his client steps with his input and reports its
        // feet), sit down again.
        host.run("esc"); // the star chart closed, his keys move him again
        String stood = host.run("sneak");
        assertTrue(stood.contains("[to Dev action bar] Stood up"), stood);
        String walked = host.run("key key.forward") + host.run("tick 1"); // one step; the server reads its report a tick later
        Vec3 feet = ((ShipHull) p.m_20202_()).walkAt(p.m_20148_());
        assertTrue(feet.f_82481_ != 2.0, "Dev did not walk the deck: " + feet + "\n" + walked);
        from = host.output().length();
        host.run("use minecraft:stick"); // his use key sits him down while he walks the deck
        host.run("tick 2");
        assertTrue(host.output().substring(from).contains("Dev sits down in the flying transporter on place 0 (from feet (" + feet.f_82479_ + ", "),
                feet + "\n" + host.output().substring(from));

        // The pilot leaves mid-flight: the flight ends; back again, the book places him and the ship.
        from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        host.run("tick 5");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        host.run("tick 40");
        String relog = host.output().substring(from);
        assertTrue(relog.contains("is cut (its pilot left): the ship stands at " + anchor.m_123344_() + " in minecraft:overworld")
                && relog.contains("Dev left in the middle of a ship's flight (CRUISE) - the flight ends.")
                && relog.contains("Dev stood in space without a journey - set down at WORLD_SPAWN"), relog);
        assertTrue(p.m_9236_() == host.server().m_129783_(), "Dev was left in space");
        assertTrue(host.run("/dmzsparking vehicle where").contains(": parked at " + anchor.m_123344_() + " in minecraft:overworld"));
    }

    /** A round ship (Bardock's pod) outside the book lets nobody aboard, a far one neither. Bulma's quest is installed. */
    @Test
    @Order(4)
    void roundShipBoardingAndBulmasQuest() throws Exception {
        ServerPlayer p = host.player();
        p.m_8127_();
        ServerLevel level = p.m_284548_();
        RoundShipEntity round = new RoundShipEntity(VehicleRegistration.ROUND_SHIP.get(), level);
        round.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
        level.m_7967_(round);
        String boarded = host.run("interact bardock_ship") + host.run("tick 40");
        assertTrue(boarded.contains("[to Dev action bar] Not aboard") && p.m_20202_() == null,
                "a round ship of nobody's book took Dev: " + boarded);
        p.m_8127_();
        // Farther than a click reaches (the server takes none past 6 blocks): the ship's own check refuses too.
        round.m_6034_(p.m_20185_() + 20, p.m_20186_(), p.m_20189_());
        int from = host.output().length();
        round.m_6096_(p, InteractionHand.MAIN_HAND);
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("[to Dev action bar] Too far"), host.output().substring(from));
        String quest = java.nio.file.Files.readString(dir.resolve("world/dragonminez/sidequests/tech/dmzsparking_bulma_cc_ship.json"));
        assertTrue(quest.contains("dmzsparking vehicle reward cc_bulma"), quest);
    }

    /** The stowage waits for its hatch: shut at first, the hatch opens over its ticks, then the hold takes an item. */
    @Test
    @Order(6)
    void hatchOpensAndStowageTakesAnItem() {
        host.run("op");
        ServerPlayer p = host.player();
        p.m_8127_();
        host.run("/tp -39.5 65 80.5");
        p.m_146922_(0f);
        p.m_146926_(0f);
        use("ship_kit_transporter");
        use(capsule("transporter"));
        String placed = host.run("/dmzsparking vehicle place confirm") + host.run("tick 20");
        assertTrue(placed.contains("complete at -40, 65, 86"), placed);
        // The hold at the ship's right (seen from its front), the hatch at its left: beside the one or the other,
        // Dev looks across it at the anchor he right-clicks.
        host.run("/tp -35.5 65 86.5");
        assertTrue(host.run("useblock -40 65 86").contains("[to Dev action bar] Stowage shut"));
        host.run("/tp -43.5 65 86.5");
        assertTrue(host.run("useblock -40 65 86").contains("Dev opens group 'hatch_storage' of transporter at -40, 65, 86 (20 ticks)"));
        host.run("/tp -35.5 65 86.5");
        assertTrue(host.run("useblock -40 65 86").contains("Stowage shut"), "the hold opened while its hatch was opening");
        host.run("tick 20");
        String opened = host.run("useblock -40 65 86");
        assertTrue(!opened.contains("Stowage shut") && p.f_36096_ instanceof net.minecraft.world.inventory.ChestMenu, opened);
        var menu = (net.minecraft.world.inventory.ChestMenu) p.f_36096_;
        host.run("use minecraft:stick");
        // A shift-click on the stick in his hotbar (the menu's slots: the hold's 18, his 27, then his hotbar).
        menu.m_7648_(p, VehicleStowage.SLOTS + 27 + p.m_150109_().f_35977_);
        assertTrue(menu.m_39261_().m_18947_(net.minecraft.world.item.Items.f_42398_) == 1, "the hold took no stick");
        host.run("deop");
    }

    /** After a restart the parked ship is known again: its saved chunk is read round Dev and its anchor loaded. */
    @Test
    @Order(10)
    void parkedShipIsFoundAfterARestart() throws Exception {
        host.stop();
        host = ExampleHost.start(dir);
        host.run("op");
        host.run("/tp -39.5 65 80.5");
        host.run("tick 1");
        String pack = host.run("/dmzsparking vehicle pack") + host.run("tick 1");
        assertTrue(pack.contains("ChoiceScreen \"Transporter\""), pack);
        host.run("esc");
    }

    /** The client's part: renderers tied to the ship types (nothing is drawn in the host), the capsule's icon properties. */
    @Test
    @Order(5)
    void vehicleRenderingIsJoinedOnTheClient() {
        for (var type : List.of(VehicleRegistration.ROUND_SHIP.get(), VehicleRegistration.SEAT.get(),
                VehicleRegistration.SCENERY.get(), VehicleRegistration.SHIP_HULL.get()))
            assertNotNull(ExampleHost.ENTITY_RENDERERS.get(type), "no renderer for " + type);
        assertNotNull(ExampleHost.BLOCK_ENTITY_RENDERERS.get(VehicleRegistration.ANCHOR_ENTITY.get()), "no anchor renderer");
        var kind = ItemProperties.getProperty(VehicleRegistration.SHIP_ITEM.get(), new ResourceLocation("dmzsparking", "ship_kind"));
        var state = ItemProperties.getProperty(VehicleRegistration.SHIP_ITEM.get(), new ResourceLocation("dmzsparking", "ship_state"));
        assertTrue(kind != null && state != null, "the capsule's icon properties are missing");
        ItemStack capsule = capsule("transporter");
        assertEquals(VehicleItem.iconKind(capsule), kind.unclampedCall(capsule, null, null, 0));
    }

    /**
     * A capsule dropped lies on past an item's time (a stick dropped with it is gone), a capsule destroyed in the
     * world is booked lost and fetched again with recover.
     */
    @Test
    @Order(2)
    void lostCapsuleIsRecovered() {
        host.run("deop");
        use("ship_kit_transporter");
        host.run("use minecraft:stick");
        host.run("drop");
        host.run("use dmzsparking:vehicle_capsule"); // in his hand (its placing card shows; closed)
        host.run("esc");
        ItemStack capsule = host.player().m_21205_();
        String id = VehicleItem.ship(capsule).toString().substring(0, 8);
        String left = host.run("drop") + host.run("tick 6000");
        ServerLevel level = host.player().m_284548_();
        List<ItemStack> lying = java.util.stream.StreamSupport.stream(level.m_8583_().spliterator(), false)
                .filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).m_32055_()).toList();
        assertTrue(lying.stream().anyMatch(st -> st.m_41720_() == VehicleRegistration.SHIP_ITEM.get()), "the capsule expired:\n" + left);
        assertTrue(lying.stream().noneMatch(st -> st.m_150930_(net.minecraft.world.item.Items.f_42398_)), "the stick did not expire");
        host.run("op");
        host.run("/kill @e[type=minecraft:item]");
        host.run("deop");
        String preview = host.run("/dmzsparking vehicle recover") + host.run("tick 1");
        assertTrue(preview.contains("ChoiceScreen \"Transporter\"") && host.run("screen").contains(id), preview);
        assertTrue(host.run("/dmzsparking vehicle recover zzzzzzzz confirm").contains("[to Dev] Not lost"));
        String back = host.run("/dmzsparking vehicle recover " + id + " confirm");
        assertTrue(back.contains("[to Dev] Recovered"), back);
        assertTrue(VehicleItem.ship(capsule("transporter")) != null, "no new capsule");
        assertTrue(host.run("/dmzsparking vehicle recover").contains("[to Dev] Nothing lost"));
    }

    /** A capsule dropped and destroyed where it lies by an explosion's blow is booked lost and fetched again with recover. */
    @Test
    @Order(11)
    void blownUpCapsuleIsRecovered() {
        host.run("deop");
        List<java.util.UUID> had = host.player().m_150109_().f_35974_.stream().map(VehicleItem::ship).toList();
        use("ship_kit_transporter");
        ItemStack capsule = host.player().m_150109_().f_35974_.stream()
                .filter(st -> st.m_41720_() == VehicleRegistration.SHIP_ITEM.get() && !had.contains(VehicleItem.ship(st)))
                .findFirst().orElseThrow(() -> new AssertionError("the kit gave no capsule"));
        String id = VehicleItem.ship(capsule).toString().substring(0, 8);
        host.player().m_21008_(InteractionHand.MAIN_HAND, capsule);
        String lying = host.run("drop") + host.run("tick 20");
        host.run("op");
        String blown = host.run("/damage @e[type=minecraft:item,limit=1] 10 minecraft:explosion") + host.run("tick 1");
        host.run("deop");
        String back = host.run("/dmzsparking vehicle recover " + id + " confirm");
        assertTrue(back.contains("[to Dev] Recovered"), lying + blown + back);
    }

    /** The commands without a ship, Bulma's reward and the gifts, and the refusals the code has for them. */
    @Test
    @Order(3)
    void vehicleCommandsRewardsGiftsAndRefusals() {
        host.run("deop");
        String locked = use("ship_kit_cc_namek");
        assertTrue(locked.contains("[to Dev action bar] Kit needs bulma"), locked);
        String none = host.run("/dmzsparking vehicle recover") + host.run("/dmzsparking vehicle transfer accept")
                + host.run("/dmzsparking vehicle crew accept Nobody") + host.run("/dmzsparking vehicle reward cc_bulma")
                + host.run("/dmzsparking vehicle test list");
        for (String told : new String[] {"[to Dev] Nothing lost", "[to Dev] Transfer none", "[to Dev] No player was found"})
            assertTrue(none.contains(told), told + " missing in:\n" + none);
        assertEquals(2, none.split("Incorrect argument", -1).length - 1, "reward and test ran without op:\n" + none);
        // The Cube waits for the Tournament of Destroyers; once its quest is done Whis offers it at his next look.
        String early = host.run("/dmzsparking vehicle cube") + host.run("tick 200");
        assertTrue(early.contains("[to Dev] Locked") && !early.contains("ChoiceScreen \"Cube\""), early);
        StatsProvider.get(StatsCapability.INSTANCE, host.player())
                .ifPresent(d -> d.getPlayerQuestData().completeQuest("dmzsparking_s3_u7vsu6:8"));
        String cube = host.run("tick 200") + host.run("/dmzsparking vehicle cube accept");
        assertTrue(cube.contains("ChoiceScreen \"Cube\"") && cube.contains("Dev receives cube"), cube);
        host.run("op");
        String reward = host.run("/dmzsparking vehicle reward cc_bulma") + host.run("/dmzsparking vehicle reward cc_bulma");
        assertTrue(reward.contains("[to Dev] Recipe cc\n") && reward.contains("[to Dev] Recipe cc had"), reward);
        var known = host.player().knownRecipes();
        assertTrue(known.contains(new net.minecraft.resources.ResourceLocation("dmzsparking", "ship_kit_cc_namek")), known.toString());
        assertTrue(host.output().contains("Skipping loading recipe dmzsparking:ship_kit_king_cold as its conditions were not met")
                && !host.output().contains("Skipping loading recipe dmzsparking:ship_kit_frieza_dbz"), "the recipe condition did not decide");
        assertTrue(use("ship_kit_cc_namek").contains("[to Dev] Kit done: Capsule Corp. ship to Namek"));
        assertTrue(host.run("/dmzsparking vehicle test list").contains("[to Dev] Only in a test world"));
        String gt = host.run("/dmzsparking ownship gt Dev") + host.run("/dmzsparking ownship gt Nobody");
        assertTrue(gt.contains("[to Dev] Gt ready") && gt.contains("[to Dev] No player was found"), gt);
        assertTrue(gt.contains("[Vehicle] Bulma gives Dev the GT ship (by command)."), gt);
        String where = host.run("/dmzsparking vehicle where");
        for (String kind : new String[] {"cube", "cc_namek", "gt_ship"})
            assertTrue(where.contains("[to Dev] " + kind + " "), kind + " missing in:\n" + where);
        host.run("deop");
    }
}
