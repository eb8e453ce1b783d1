/*
 * Runs the operator-only chat commands that restore dead residents, move a newcomer into a place
 * whose holder is dead, and declare a resident's body lost. Each command takes one greedy
 * argument, and request splits it into a key plus an optional confirm or cancel tail. A preview
 * registers a random code in the shared PENDING map. A confirm must present that code, from the
 * same sender, for the same kind and key, within CONFIRM_NANOS. The confirm then removes the code
 * and runs the same RULES check again before anything changes. The self-check methods at the end
 * run RULES and the deliberately weak BROKEN set through fixed cases, and they exercise the People
 * record and the name planning.
 */
package com.nornelio.dmzsparking.living;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.testbau.NamedFigures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator commands for the resident lives: bringing the dead back
 * ({@code /dmzsparking living restore}), moving a new person into a place whose holder is
 * dead ({@code /dmzsparking living newcomer}) and declaring a body lost
 * ({@code /dmzsparking living lost}). Each follows the same pattern: <strong>a list first,
 * then a preview with {@code [Confirm]}/{@code [Cancel]}, and nothing happens until the
 * preview's code is confirmed</strong>. A code is valid for 60 seconds and only for whoever
 * was shown it; it is void after a logout or a server stop.
 *
 * <p>The preview and the confirmation read the same {@link #RULES}, so a preview never
 * offers what the confirmation then refuses.
 *
 * <p>No dragon's wish is used or made by any of them, and a restore does not count as
 * Shenron's one revival.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LivingOperator {
  /** How long a preview's code stays valid. */
  static final long CONFIRM_NANOS = 60_000_000_000L;

  /**
   * Prefix for every command the clickable buttons build; the trailing space lets a kind word be
   * appended directly, giving for example "/dmzsparking living restore".
   */
  private static final String ROOT = "/dmzsparking living ";
  private static final String CONFIRM = "confirm";
  private static final String CANCEL = "cancel";
  /**
   * Stands in for a person key only under restore; request turns it into this exact lowercase
   * value, so the later equals checks need no case folding.
   */
  static final String ALL = "all";

  /**
   * The kind's word is both the literal subcommand name and part of what a pending code is bound
   * to, so a restore code is refused by newcomer even for the same key.
   */
  enum Kind {
    RESTORE("restore"), NEWCOMER("newcomer"), LOST("lost");

    final String word;

    /**
     * Each constant passes the literal it is typed as; the button and usage texts rebuild commands
     * from this word, so changing it changes every click target too.
     */
    Kind(String word) {
      this.word = word;
    }
  }

  /** One shown preview: the code, who it went to, and when it stops being valid. */
  record Pending(Kind kind, String key, String code, String who, java.util.UUID uuid, long until) {}

  /**
   * Pending previews keyed by their six-hex-digit code. Entries leave on confirm, cancel, a newer
   * preview of the same kind and key by the same sender, a logout, a server stop, or when an
   * expired code is tried; an expired code nobody tries stays until one of these happens.
   */
  private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

  /**
   * Only static members are used, so no instance is ever made.
   */
  private LivingOperator() {}

  // ------------------------------------------------------------------ The commands

  /** {@code /dmzsparking living restore [person [confirm <code>|cancel]]}. */
  static LiteralArgumentBuilder<CommandSourceStack> restore() {
    // The person argument is a greedy string, so "vegeta:a confirm 0a1b2c" arrives as one value;
    // request splits it, which is why the builder declares no confirm or cancel nodes of its own.
    return Commands.m_82127_(Kind.RESTORE.word)
        .executes(c -> listDead(c.getSource()))
        .then(Commands.m_82129_("person", StringArgumentType.greedyString())
            .suggests(DEAD)
            .executes(c -> request(c.getSource(), Kind.RESTORE,
                StringArgumentType.getString(c, "person"))));
  }

  /** {@code /dmzsparking living newcomer [slot [confirm <code>|cancel]]}. */
  static LiteralArgumentBuilder<CommandSourceStack> newcomer() {
    // Same shape as restore, but the argument names a place in source:id form, as the FREE
    // suggestions list them.
    return Commands.m_82127_(Kind.NEWCOMER.word)
        .executes(c -> listFree(c.getSource()))
        .then(Commands.m_82129_("slot", StringArgumentType.greedyString())
            .suggests(FREE)
            .executes(c -> request(c.getSource(), Kind.NEWCOMER,
                StringArgumentType.getString(c, "slot"))));
  }

  /** {@code /dmzsparking living lost [person [confirm <code>|cancel]]}. */
  static LiteralArgumentBuilder<CommandSourceStack> lost() {
    // Same shape as restore; the plain form lists the named figures, and the argument takes any
    // resident key.
    return Commands.m_82127_(Kind.LOST.word)
        .executes(c -> listLost(c.getSource()))
        .then(Commands.m_82129_("person", StringArgumentType.greedyString())
            .suggests(LOST_SUGGEST)
            .executes(c -> request(c.getSource(), Kind.LOST,
                StringArgumentType.getString(c, "person"))));
  }

  private static final SuggestionProvider<CommandSourceStack> LOST_SUGGEST = (c, builder) -> {
    // The list is rebuilt on every suggestion request; the named figures' keys do not depend on
    // the server, so c is not used.
    var keys = new ArrayList<String>();
    // Only the named figures are offered; any other resident is typed by hand.
    for (String id : NamedLife.NAMED)
      keys.add(NamedLife.key(id));
    return SharedSuggestionProvider.m_82970_(keys, builder);
  };

  /**
   * Suggests "all" first, then every dead person's key; the list is read fresh from the server's
   * record each time, so someone who just died or was restored shows up at once.
   */
  private static final SuggestionProvider<CommandSourceStack> DEAD = (c, builder) -> {
    var keys = new ArrayList<String>();
    keys.add(ALL);
    for (People.Person p : People.of(c.getSource().m_81377_()).dead())
      keys.add(p.key);
    return SharedSuggestionProvider.m_82970_(keys, builder);
  };

  private static final SuggestionProvider<CommandSourceStack> FREE = (c, builder) -> {
    var keys = new ArrayList<String>();
    // Builds source:id from the same Free entries listFree shows, so a suggested value always
    // parses back in place() into the same source and slot.
    for (Free f : free(c.getSource().m_81377_()))
      keys.add(f.source() + ":" + f.person().id());
    return SharedSuggestionProvider.m_82970_(keys, builder);
  };

  // ------------------------------------------------------------------ List, preview, confirm

  private static int request(CommandSourceStack source, Kind kind, String typed) {
    // Only an operator in the game or the console itself - never a command block or
    // another entity, whatever its permission level.
    if (!mayAsk(source.m_81373_() instanceof net.minecraft.server.level.ServerPlayer,
        source.m_81373_() != null, source.m_6761_(4))) {
      // Reached when mayAsk refuses: the sender is neither a player nor an entity-less source at
      // permission level 4. A level-4 command block or any other entity lands here, and 0 tells
      // the command system the call failed.
      source.m_81352_(Component.m_237113_("Only an operator in the game or the server console may "
          + kind.word + " - not a command block or another entity. Nothing changed."));
      return 0;
    }
    // The rest of the line: the key, then optionally "confirm <code>" or "cancel".
    String[] words = typed.trim().split("\\s+");
    // Only restore knows "all"; the other verbs read it as a key.
    String key = kind == Kind.RESTORE && ALL.equalsIgnoreCase(words[0])
        ? ALL
        : keyOf(words[0]);
    // The tail was split on runs of whitespace, so "  a   cancel " gives ["a", "cancel"]. One word
    // previews, two words with cancel cancels, and three words with confirm confirms; any other
    // count, such as four words or a second word that is neither, falls through to the usage line.
    if (words.length == 1)
      switch (kind) {
        // Only restore distinguishes "all" here; newcomer and lost treat "all" as a bare id that
        // keyOf may complete.
        case RESTORE:
          return ALL.equals(key) ? previewRestoreAll(source) : previewRestore(source, key);
        case LOST:
          return previewLost(source, key);
        default:
          return previewNewcomer(source, key);
      }
    // The cancel word is compared ignoring case, so "Cancel" from a hand-typed line works the same
    // as the button.
    if (words.length == 2 && CANCEL.equalsIgnoreCase(words[1]))
      return cancel(source, kind, key);
    // The code in words[2] is passed as typed; admitted lowercases it before the lookup, so
    // "0A1B2C" matches a stored "0a1b2c".
    if (words.length == 3 && CONFIRM.equalsIgnoreCase(words[1]))
      return switch (kind) {
        case RESTORE -> ALL.equals(key)
            ? confirmRestoreAll(source, words[2])
            : confirmRestore(source, key, words[2]);
        case LOST -> confirmLost(source, key, words[2]);
        default -> confirmNewcomer(source, key, words[2]);
      };
    // Covers every malformed tail; it names "slot" for newcomer and "person" for the others,
    // matching the argument names of the builders.
    source.m_81352_(Component.m_237113_("Usage: /dmzsparking living " + kind.word + " <"
        + (kind == Kind.NEWCOMER ? "slot" : "person") + "> [confirm <code> | cancel] - nothing changed."));
    return 0;
  }

  /**
   * A person key is {@code source:id} - with exactly one world under the death rule, a
   * bare id is completed with that world's source. Otherwise the typed text is left as it
   * is.
   */
  static String keyOf(String typed) {
    // A key with a colon is taken as complete. A bare id is completed only when exactly one world
    // carries the death rule, since with several the source would be ambiguous and with none there
    // is nothing to complete from; in both of those cases the text stays as typed.
    if (typed.indexOf(':') >= 0 || LifeRule.FINAL_WORLDS.size() != 1)
      return typed;
    net.minecraft.resources.ResourceLocation world =
        net.minecraft.resources.ResourceLocation.m_135820_(LifeRule.FINAL_WORLDS.iterator().next());
    // If the single configured world id cannot be parsed, the text again stays as typed; otherwise
    // a bare "a~1" becomes that world's source, a colon, and "a~1".
    return world == null ? typed : People.source(world) + ":" + typed;
  }

  /**
   * Lists every dead person the record knows, whether or not RULES would let them be restored now;
   * the clicked preview is where a refusal is reported.
   */
  private static int listDead(CommandSourceStack source) {
    MinecraftServer server = source.m_81377_();
    List<People.Person> dead = People.of(server).dead();
    if (dead.isEmpty()) {
      source.m_288197_(() -> Component.m_237113_(
              "Nobody of a world with the death rule is dead - nothing to restore.")
          .m_130940_(ChatFormatting.GOLD), false);
      return 1;
    }
    source.m_288197_(() -> Component.m_237113_("The dead who can be restored ("
            + dead.size() + "), each the same person again:")
        .m_130940_(ChatFormatting.GOLD), false);
    for (People.Person p : dead) {
      // The slot comes from the key and the person's place field together, so a newcomer key such
      // as "vegeta:a~1" resolves to place "a" (see checkRecord).
      Where w = where(server, p.key, People.slotOf(p.key, p.place));
      MutableComponent line = Component.m_237113_(" - " + p.key + said(p) + " - "
              + (w.data() == null
                  ? "no longer in the world's data"
                  : "role " + w.data().role() + ", place " + w.data().id()) + " - "
              + death(p) + " ");
      // The preview button runs the command on click, so one click reaches previewRestore, which
      // registers a code and shows the confirm line.
      source.m_288197_(() -> line.m_7220_(button("[Preview]", ROOT + Kind.RESTORE.word + " " + p.key, true)), false);
    }
    return 1;
  }

  /**
   * Shows what a restore would do and registers a code only when RULES.restore answers null; a
   * refusal registers nothing.
   */
  private static int previewRestore(CommandSourceStack source, String key) {
    MinecraftServer server = source.m_81377_();
    People people = People.of(server);
    People.Person p = people.get(key);
    // p may be null for an unknown key; slotOf then reads the place from the key alone, and RULES
    // refuses below because said is null.
    String slot = People.slotOf(key, p == null ? null : p.place);
    Where w = where(server, key, slot);
    // The same gate the confirmation runs - what the preview offers, the confirmation
    // does not then refuse.
    String why = RULES.restore(
        People.worldOf(key), w.finalWorld(), w.level() != null,
        p == null ? null : p.said(), w.data() != null);
    // Past this check p and w.data() are never null: a null p gives a null said, and a missing
    // data entry gives inData false, so both are refused first.
    if (why != null) {
      source.m_81352_(
          Component.m_237113_(key + " cannot be restored: " + why + ". Nothing changed."));
      return 0;
    }
    // Someone else alive in the place does not stop the restore; the preview says where
    // the restored person lands instead.
    People.Person holder = people.holder(People.sourceOf(key), slot);
    // A different holder who is alive decides the text only. The same person as holder, or a dead
    // holder, counts as a free place, so the restored person is said to return to their own place.
    boolean placeTaken = holder != null && holder != p && !holder.dead();
    // The code is registered before the text is built, so it is valid even if a later line of this
    // preview throws.
    String code = show(source, Kind.RESTORE, key);
    List<Component> lines = new ArrayList<>();
    lines.add(Component.m_237113_(
            "Restore " + key + said(p) + "? Power: ?")
        .m_130940_(ChatFormatting.GOLD));
    lines.add(Component.m_237113_("Role " + w.data().role() + " (" + role(w) + "), settlement "
        + w.data().settlement() + ", place " + slot + "."));
    // death(p) begins with lower-case "dead", so capital makes it the start of a sentence; the
    // position and dimension are added only when a death entry exists.
    lines.add(Component.m_237113_(capital(death(p))
        + (p.death == null ? "" : " at " + p.death.at().m_123344_() + " in " + p.death.dimension()) + "."));
    lines.add(Component.m_237113_(p.revived.isEmpty()
        ? "Never brought back before."
        : "Brought back before: " + revivals(p) + "."));
    // Whoever lives in the place meanwhile is not pushed out; it only decides where the
    // restored person lands.
    lines.add(Component.m_237113_(placeTaken
        ? "Their place is held by " + holder.key + said(holder)
            + ", alive: nobody is pushed out - they live again in a free guest place of that"
            + " world with their own role, and go back to their place once it is free; with"
            + " every guest place held, without a body until one is (shown by '"
            + ROOT + "census' in that world)."
        : "Comes back " + home(w) + "."));
    lines.add(Component.m_237113_(
        "The same person: key, name, look and story stay; their death stays in the story. No dragon's"
            + " wish is used or made, and this does not count as Shenron's one revival. Nothing has changed yet."));
    // The last line carries the code with its buttons; all lines are sent to the asker alone,
    // since the broadcast flag is false.
    lines.add(confirmLine(source, Kind.RESTORE, key, code));
    lines.forEach(l -> source.m_288197_(() -> l, false));
    // The code goes to the server log together with the asker's name, so an operator can trace who
    // was offered which action.
    DMZSparking.LOGGER.info("[Living] restore of {} shown to {}, code {}.", key, source.m_81368_(), code);
    return 1;
  }

  /**
   * Confirms a single restore: the code must pass admitted, the rule is checked again on current
   * state, and only then does People.revive change the record.
   */
  private static int confirmRestore(CommandSourceStack source, String key, String typed) {
    MinecraftServer server = source.m_81377_();
    // A null result means admitted already told the sender why; nothing has been removed or
    // changed at that point except an expired code.
    Pending p = admitted(source, Kind.RESTORE, key, typed);
    if (p == null)
      return 0;
    // Re-check at the moment of the click - the conditions may have changed since the
    // preview.
    People people = People.of(server);
    // Read again rather than reused from the preview, because the person may have died again, been
    // restored by another path, or vanished from the data in the up to 60 s since.
    People.Person person = people.get(key);
    String slot = People.slotOf(key, person == null ? null : person.place);
    Where w = where(server, key, slot);
    String why = RULES.restore(
        People.worldOf(key), w.finalWorld(), w.level() != null,
        person == null ? null : person.said(), w.data() != null);
    // Removed before the outcome is known, so any confirm that gets past admitted spends the code,
    // even when the re-check or revive refuses and the operator must preview again.
    PENDING.remove(p.code());
    if (why != null) {
      source.m_81352_(Component.m_237113_(key + " is not restored: " + why + ". Nothing changed."));
      return 0;
    }
    // The reviver is recorded as the sender's name with an operator mark, and "betreiber" as the
    // revival's source; checkRecord expects that tag in the person's revived list.
    String by = source.m_81368_() + " (operator)";
    People.Result result = People.revive(server, key, by, "betreiber");
    // People.revive can still refuse after RULES allowed it, and its reason is passed on word for
    // word.
    if (!result.done()) {
      source.m_81352_(Component.m_237113_(key + " is not restored: " + result.why() + ". Nothing changed."));
      return 0;
    }
    // Read after the revive: it tells whether someone else holds the place, which decides the log
    // text and the message; w was computed before the revive and only supplies the home position
    // text.
    boolean resting = people.resting(person);
    DMZSparking.LOGGER.info("[Living] {} brought back by operator {} - {}.", key, source.m_81368_(),
        resting
            ? "their place is held - into a free guest place at the next look (without a body while none is free)"
            : "set down at the role's first place once its ground stands");
    String done = key + said(person) + " is restored by " + source.m_81368_()
        + ": the same person, alive again - "
        + (resting
            ? "in a free guest place with their own role at the next look, back in their place once it is free (without a body while every guest place is held)."
            : "set down " + home(w) + ".");
    // The second argument true, unlike the previews' false, lets the result also be broadcast to
    // other operators as a change.
    source.m_288197_(() -> Component.m_237113_(done).m_130940_(ChatFormatting.GOLD), true);
    return 1;
  }

  /** The dead the rules let be restored now, and why the others are refused. */
  private record AllDead(List<People.Person> may, List<String> refused) {
  }

  /**
   * Splits the current dead into those RULES.restore allows and a "key: reason" line for each
   * refused one; both restore-all steps call this, so preview and confirm judge by the same rule.
   */
  private static AllDead allDead(MinecraftServer server) {
    List<People.Person> may = new ArrayList<>();
    List<String> refused = new ArrayList<>();
    for (People.Person p : People.of(server).dead()) {
      Where w = where(server, p.key, People.slotOf(p.key, p.place));
      String why = RULES.restore(
          People.worldOf(p.key), w.finalWorld(), w.level() != null,
          p.said(), w.data() != null);
      if (why == null) {
        may.add(p);
      } else {
        refused.add(p.key + ": " + why);
      }
    }
    return new AllDead(may, refused);
  }

  /**
   * An empty allowed list refuses and registers no code; the refused reasons are joined into the
   * failure so the operator sees why nobody qualifies.
   */
  private static int previewRestoreAll(CommandSourceStack source) {
    AllDead all = allDead(source.m_81377_());
    if (all.may().isEmpty()) {
      source.m_81352_(Component.m_237113_("Nobody can be restored now"
          + (all.refused().isEmpty() ? "" : " (" + String.join("; ", all.refused()) + ")")
          + ". Nothing changed."));
      return 0;
    }
    // The code is bound to kind RESTORE and key "all", so it cannot confirm a single restore and a
    // single restore's code cannot confirm all.
    String code = show(source, Kind.RESTORE, ALL);
    source.m_288197_(() -> Component.m_237113_("Restore all "
            + all.may().size() + " dead at once? Each is the same person again - key, name,"
            + " look and story stay; also whoever was killed on purpose:")
        .m_130940_(ChatFormatting.GOLD), false);
    for (People.Person p : all.may()) {
      source.m_288197_(() -> Component.m_237113_(
              " - " + p.key + said(p) + " - " + death(p)), false);
    }
    if (!all.refused().isEmpty()) {
      source.m_288197_(() -> Component.m_237113_(
              "Not restored: " + String.join("; ", all.refused()) + "."), false);
    }
    source.m_288197_(() -> Component.m_237113_(
        "Whoever's place is held by someone alive moves into a free guest place; with none"
            + " free they live without a body until one is (the census says who). No dragon's"
            + " wish is used or made. Nothing has changed yet."), false);
    // The whole line is built inside the supplier, but the code was fixed above, so the buttons
    // carry the registered code.
    source.m_288197_(() -> confirmLine(source, Kind.RESTORE, ALL, code), false);
    DMZSparking.LOGGER.info("[Living] restore of all {} dead shown to {}, code {}.",
        all.may().size(), source.m_81368_(), code);
    return 1;
  }

  /**
   * Confirms restoring everyone; unlike the single restore, it spends the code before any
   * re-check, then acts on the set as it stands now.
   */
  private static int confirmRestoreAll(CommandSourceStack source, String typed) {
    Pending p = admitted(source, Kind.RESTORE, ALL, typed);
    if (p == null)
      return 0;
    PENDING.remove(p.code());
    // The set is taken again now - whoever died since the preview is restored too, and
    // whoever stopped being restorable is reported without the rest failing for it.
    AllDead all = allDead(source.m_81377_());
    String by = source.m_81368_() + " (operator)";
    List<String> done = new ArrayList<>();
    // Starts from the rule refusals, then adds each revive that fails, so one failure never stops
    // the others; for example 3 allowed with one failing gives 2 in done and 1 appended to not.
    List<String> not = new ArrayList<>(all.refused());
    for (People.Person person : all.may()) {
      People.Result result = People.revive(source.m_81377_(), person.key, by, "betreiber");
      if (result.done()) {
        done.add(person.key + said(person));
      } else {
        not.add(person.key + ": " + result.why());
      }
    }
    DMZSparking.LOGGER.info("[Living] operator {} restored all the dead at once: {} back {}, not: {}.",
        source.m_81368_(), done.size(), done, not);
    String line = done.size() + " restored by " + source.m_81368_() + ": " + String.join(", ", done)
        + (not.isEmpty() ? ". Not restored: " + String.join("; ", not) : "") + ".";
    // Broadcast like the single restore; the return value below is 1 only if at least one person
    // came back.
    source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), true);
    // Succeeds only if anyone came back.
    return done.isEmpty() ? 0 : 1;
  }

  // ------------------------------------------------------------------ Lost bodies

  private static int listLost(CommandSourceStack source) {
    // Only the named figures get preview buttons; any other resident must be typed as source:id,
    // which the last line explains.
    MinecraftServer server = source.m_81377_();
    source.m_288197_(() -> Component.m_237113_("A body can be declared lost when it is on record but never seen"
            + " again (it is then set down anew). Preview first:")
        .m_130940_(ChatFormatting.GOLD), false);
    for (String id : NamedLife.NAMED) {
      String key = NamedLife.key(id);
      MutableComponent line = Component.m_237113_(
          " - " + key + " (named figure) - " + NamedLife.said(server, id) + " ");
      source.m_288197_(() -> line.m_7220_(button("[Preview]", ROOT + Kind.LOST.word + " " + key, true)), false);
    }
    source.m_288197_(() -> Component.m_237113_(
        " - any resident: " + ROOT + Kind.LOST.word + " <source:id> (see '" + ROOT + "census')."), false);
    return 1;
  }

  /**
   * Resolves a key's world to a loaded level; an unknown world, an unparsable id or a level the
   * server does not have gives null.
   */
  private static net.minecraft.server.level.ServerLevel levelOf(MinecraftServer server, String key) {
    String world = People.worldOf(key);
    net.minecraft.resources.ResourceLocation at = world == null
        ? null
        : net.minecraft.resources.ResourceLocation.m_135820_(world);
    return at == null ? null
        : server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
            net.minecraft.core.registries.Registries.f_256858_, at));
  }

  /** Null when the body may be declared lost, otherwise why not. */
  private static String lostRefusal(MinecraftServer server, String key) {
    // A null level stops every later step, so the substring below only runs for keys whose world
    // resolved.
    net.minecraft.server.level.ServerLevel level = levelOf(server, key);
    if (level == null)
      return "that is no person of a world in this save (expected <source>:<id>)";
    // The id is everything after the first colon, so "vegeta:a~1" gives "a~1".
    String id = key.substring(key.indexOf(':') + 1);
    // Named figures and village residents keep their bodies in different places, so each answers
    // its own refusal; the same split is used for the state and the declaration.
    return NamedLife.NAMED.contains(id)
        ? NamedFigures.lostRefusal(level, id)
        : Village.lostRefusal(level, id);
  }

  /**
   * Refuses exactly as the confirmation does, then shows the body's current state and a red
   * warning before registering a code.
   */
  private static int previewLost(CommandSourceStack source, String key) {
    MinecraftServer server = source.m_81377_();
    String why = lostRefusal(server, key);
    if (why != null) {
      source.m_81352_(Component.m_237113_(key + "'s body is not declared lost: " + why + ". Nothing changed."));
      return 0;
    }
    // Known non-null here, because lostRefusal returns a reason when the level is missing.
    net.minecraft.server.level.ServerLevel level = levelOf(server, key);
    String id = key.substring(key.indexOf(':') + 1);
    String state = NamedLife.NAMED.contains(id)
        ? NamedFigures.lostState(level, id)
        : Village.lostState(level, id);
    String code = show(source, Kind.LOST, key);
    List<Component> lines = new ArrayList<>();
    lines.add(Component.m_237113_("Declare the body of " + key + " lost?").m_130940_(ChatFormatting.GOLD));
    lines.add(Component.m_237113_("Now: " + state + "."));
    lines.add(Component.m_237113_(
        "WARNING: only when the body is truly gone (never seen again, its chunk lost). The same person is then"
            + " set down anew a minute later once their place is loaded. Should the old body ever come in with"
            + " its chunk, it is removed at once - whatever it carried or wore there is gone with it. Never a"
            + " death; nobody is set down twice. Nothing has changed yet.").m_130940_(ChatFormatting.RED));
    lines.add(confirmLine(source, Kind.LOST, key, code));
    lines.forEach(l -> source.m_288197_(() -> l, false));
    DMZSparking.LOGGER.info("[Living] loss of {}'s body shown to {}, code {}.", key, source.m_81368_(), code);
    return 1;
  }

  /**
   * Spends the code first, then re-checks; if the body was seen again since the preview, the
   * re-check refuses and the code is gone all the same.
   */
  private static int confirmLost(CommandSourceStack source, String key, String typed) {
    Pending p = admitted(source, Kind.LOST, key, typed);
    if (p == null)
      return 0;
    PENDING.remove(p.code());
    // Re-check now - the body may have been seen again in the meantime.
    MinecraftServer server = source.m_81377_();
    String why = lostRefusal(server, key);
    if (why != null) {
      source.m_81352_(Component.m_237113_(key + "'s body is not declared lost: " + why + ". Nothing changed."));
      return 0;
    }
    net.minecraft.server.level.ServerLevel level = levelOf(server, key);
    String id = key.substring(key.indexOf(':') + 1);
    // The declaration itself can still answer false after the check passed, and that is reported
    // as a plain refusal without a reason.
    boolean done = NamedLife.NAMED.contains(id)
        ? NamedFigures.declareLost(level, id, source.m_81368_())
        : Village.declareLost(level, id, source.m_81368_());
    if (!done) {
      source.m_81352_(Component.m_237113_(key + "'s body is not declared lost. Nothing changed."));
      return 0;
    }
    source.m_288197_(() -> Component.m_237113_(
            key + "'s body is declared lost by " + source.m_81368_()
                + ": the same person is set down anew within a minute once their place is loaded.")
        .m_130940_(ChatFormatting.GOLD), true);
    return 1;
  }

  // ------------------------------------------------------------------ Newcomer

  /** One place whose holder is dead and that may take a newcomer. */
  record Free(String source, net.minecraft.server.level.ServerLevel level,
              LivingData.World world, LivingData.Person person, People.Person holder) {
  }

  /** All places of the worlds under the death rule that take a newcomer now. */
  private static List<Free> free(MinecraftServer server) {
    // Collects every place that would pass the newcomer rule now, in the order of the configured
    // worlds and then of the world's persons.
    List<Free> out = new ArrayList<>();
    People people = People.of(server);
    // Worlds whose id does not parse, whose level is not loaded, or that have no living data are
    // skipped silently rather than reported.
    for (String world : LifeRule.FINAL_WORLDS) {
      net.minecraft.resources.ResourceLocation at = net.minecraft.resources.ResourceLocation.m_135820_(world);
      net.minecraft.server.level.ServerLevel level = at == null ? null
          : server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
              net.minecraft.core.registries.Registries.f_256858_, at));
      LivingData.World data = at == null
          ? null
          : LivingData.of(net.minecraft.resources.ResourceKey
                  .m_135785_(net.minecraft.core.registries.Registries.f_256858_, at))
              .orElse(null);
      if (level == null || data == null)
        continue;
      // The source prefix of keys from this world; keys built here take the form source:id as FREE
      // and listFree show them.
      String source = People.source(at);
      for (LivingData.Person person : data.persons()) {
        // A guest place and a place a named figure took over take no newcomer.
        if (person.origin() == LivingData.Origin.GUEST
            || data.successorOf(person.id()) != null)
          continue;
        // A place with no holder yet, or with a living holder, is left out; only a place whose
        // current holder is dead can take a newcomer.
        People.Person holder = people.holder(source, person.id());
        if (holder == null || !holder.dead())
          continue;
        // The flags already settled by this loop are passed as constants (in save, in data, met,
        // holder dead), so only named and fixedLook can still refuse; the result therefore agrees
        // with what place() decides for the same key.
        if (RULES.newcomer(world, true, true, false, true,
            named(person), person.look() != null, true, false) == null)
          out.add(new Free(source, level, data, person, holder));
      }
    }
    return out;
  }

  /**
   * An empty list answers with success; listing nothing is not a failure.
   */
  private static int listFree(CommandSourceStack source) {
    List<Free> all = free(source.m_81377_());
    if (all.isEmpty()) {
      source.m_288197_(() -> Component.m_237113_("No place is free: everyone who holds one lives (or was"
              + " never met yet). Nobody ever moves in by themselves.")
          .m_130940_(ChatFormatting.GOLD), false);
      return 1;
    }
    source.m_288197_(() -> Component.m_237113_("Places whose holder is dead (" + all.size()
            + ") - a newcomer is a new person:")
        .m_130940_(ChatFormatting.GOLD), false);
    for (Free f : all) {
      String key = f.source() + ":" + f.person().id();
      // Each line names the last holder and how they died, since the newcomer takes that holder's
      // place while the holder stays dead.
      MutableComponent line = Component.m_237113_(" - " + key + " - role " + f.person().role()
          + ", settlement " + f.person().settlement() + " - held last by "
          + f.holder().key + said(f.holder()) + ", " + death(f.holder()) + " ");
      source.m_288197_(() -> line.m_7220_(button("[Preview]", ROOT + Kind.NEWCOMER.word + " " + key, true)), false);
    }
    return 1;
  }

  /** One place and all a newcomer needs for it - or why it takes none. */
  private record Place(String world, String source, String slot,
                       net.minecraft.server.level.ServerLevel level, LivingData.World data,
                       LivingData.Person person, People.Person holder, String refusal) {
  }

  /** The one check both the preview and the confirmation use. */
  private static Place place(MinecraftServer server, String key) {
    // Resolves everything a newcomer needs from the key and records the first rule that refuses
    // it; both previewNewcomer and confirmNewcomer call this, so they cannot disagree.
    String world = People.worldOf(key);
    net.minecraft.resources.ResourceLocation at = world == null
        ? null
        : net.minecraft.resources.ResourceLocation.m_135820_(world);
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = at == null ? null
        : net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, at);
    net.minecraft.server.level.ServerLevel level = dim == null ? null : server.m_129880_(dim);
    LivingData.World data = dim == null
        ? null
        : LivingData.of(dim).orElse(null);
    // For a key without a colon, the slot below becomes the whole text, since indexOf gives -1;
    // such a key normally has no world, and the rule refuses it as no place's key.
    String source = People.sourceOf(key);
    String slot = key.substring(key.indexOf(':') + 1);
    // A newcomer's own key is never looked up in the data, so person stays null, and the rule's
    // newcomer flag names that case instead of "no place".
    LivingData.Person person = data == null || People.newcomer(key) ? null : data.person(slot);
    People.Person holder = source == null ? null : People.of(server).holder(source, slot);
    // The order of RULES.newcomer decides which single reason is shown when several apply; for
    // example a newcomer key from a world without the death rule reports the newcomer key, which
    // is tested first.
    String why = RULES.newcomer(world, LifeRule.FINAL_WORLDS.contains(world),
        level != null, People.newcomer(key), person != null,
        person != null && named(person),
        person != null && person.look() != null,
        holder != null, holder != null && !holder.dead());
    // A guest place or a place a named figure took over takes no newcomer.
    if (why == null && person != null
        && (person.origin() == LivingData.Origin.GUEST || data.successorOf(person.id()) != null))
      why = "a guest place, or a place a named figure took over, takes no newcomer (Block 5)";
    // The guest and successor check runs only after the rules pass, because it needs a non-null
    // person and data.
    return new Place(world, source, slot, level, data, person, holder, why);
  }

  /**
   * Shows the next newcomer's key, a name and look chosen the way the confirmation will choose
   * them, and the last holder who stays dead.
   */
  private static int previewNewcomer(CommandSourceStack source, String key) {
    Place pl = place(source.m_81377_(), key);
    if (pl.refusal() != null) {
      source.m_81352_(Component.m_237113_("No newcomer for " + key + ": " + pl.refusal()
          + ". Nothing changed."));
      return 0;
    }
    People people = People.of(source.m_81377_());
    // Reads the next free newcomer key for the place without reserving it; checkRecord shows the
    // count going from "vegeta:a~1" to "vegeta:a~2" once the first has moved in.
    String next = people.nextNewcomer(pl.source(), pl.slot());
    // A place that is no name candidate gets no name, and a spent name list also yields null; the
    // text then says the role's name is used.
    String name = ResidentNames.candidate(pl.person())
        ? ResidentNames.newcomerName(pl.level(), pl.data(), next)
        : null;
    SaiyanLook look = lookOf(pl, next);
    String code = show(source, Kind.NEWCOMER, key);
    // Built by hand with finalWorld true, since the place passed the death-rule check, so role and
    // home can reuse the same helpers as restore.
    Where w = new Where(true, pl.level(), pl.data(), pl.person());
    List<Component> lines = new ArrayList<>();
    lines.add(Component.m_237113_("A newcomer for the place " + key + "? Power: ?")
        .m_130940_(ChatFormatting.GOLD));
    lines.add(Component.m_237113_("Role " + pl.person().role() + " (" + role(w) + "), settlement "
        + pl.person().settlement() + "."));
    lines.add(Component.m_237113_("Held last by " + pl.holder().key + said(pl.holder())
        + ", " + death(pl.holder()) + "."));
    lines.add(Component.m_237113_("A new person moves in: key " + next + ", "
        + (name == null
            ? "the role's name (the name list is spent)"
            : "named " + name)
        + (look == null ? "" : ", a look of their own (" + look.describe() + ")")
        + ", a story that begins now. Comes " + home(w) + "."));
    lines.add(Component.m_237113_(
        pl.holder().key + " stays dead and keeps name and story; a dragon's wish or '"
            + ROOT + "restore' can still bring them back - then they live without a"
            + " body until the place is free. Nothing has changed yet."));
    lines.add(confirmLine(source, Kind.NEWCOMER, key, code));
    lines.forEach(l -> source.m_288197_(() -> l, false));
    DMZSparking.LOGGER.info("[Living] newcomer for {} shown to {} (would be {} \"{}\"), code {}.",
        key, source.m_81368_(), next, name, code);
    return 1;
  }

  /**
   * Confirms a newcomer: the code first, then the full place check again, so a holder who came
   * back meanwhile is never overwritten.
   */
  private static int confirmNewcomer(CommandSourceStack source, String key, String typed) {
    Pending pending = admitted(source, Kind.NEWCOMER, key, typed);
    if (pending == null)
      return 0;
    Place pl = place(source.m_81377_(), key);
    // As in the other confirms, the code is spent whether or not the fresh check passes.
    PENDING.remove(pending.code());
    if (pl.refusal() != null) {
      source.m_81352_(Component.m_237113_("No newcomer for " + key + ": " + pl.refusal()
          + ". Nothing changed."));
      return 0;
    }
    // Checked again at the moment of the click - if the holder lives again in the
    // meantime, nobody is overwritten.
    People people = People.of(source.m_81377_());
    // Key, name and look are worked out again here instead of taken from the preview, so they
    // reflect the record and names at the moment of the click.
    String next = people.nextNewcomer(pl.source(), pl.slot());
    String name = ResidentNames.candidate(pl.person())
        ? ResidentNames.newcomerName(pl.level(), pl.data(), next)
        : null;
    // The arrival is stamped with the level's game time; checkRecord shows that time surviving a
    // save as the person's arrived field.
    People.Person arrived = people.arrive(pl.source(), pl.slot(), pl.level().m_46467_(), pl.world(),
        lookOf(pl, next), name);
    // Called after the record change, and only here, so a declined or refused confirmation leaves
    // the village's body state as it was.
    Village.forgetBody(pl.level(), pl.slot());
    Where w = new Where(true, pl.level(), pl.data(), pl.person());
    DMZSparking.LOGGER.info(
        "[Living] newcomer {} \"{}\" moved into the place {} "
            + "(held last by {}, dead) - by operator {}; set down at the role's first place once"
            + " its ground stands.",
        arrived.key, name, pl.slot(), pl.holder().key, source.m_81368_());
    String done = arrived.key + said(arrived) + " moves into the place " + key
        + " - a new person, set down " + home(w) + ". " + pl.holder().key + " stays dead.";
    source.m_288197_(() -> Component.m_237113_(done).m_130940_(ChatFormatting.GOLD), true);
    return 1;
  }

  /**
   * The look a newcomer would get: the place's shape under the newcomer's own id, chosen
   * the way the village chooses a look. None for a Namekian place.
   */
  private static SaiyanLook lookOf(Place pl, String newcomerKey) {
    // Namekian places get no look at all, so the preview omits the look and arrive receives null.
    LivingData.Person p = pl.person();
    if (p.namekian())
      return null;
    // A copy of the place's person with the id replaced by the part of the newcomer key after the
    // colon, so "vegeta:a~2" gives "a~2"; the other shape fields carry over and the field after
    // the name key is left null.
    LivingData.Person shape = new LivingData.Person(newcomerKey.substring(newcomerKey.indexOf(':') + 1), p.role(),
        p.skin(), p.partner(), p.tint(), p.size(), p.body(), p.settlement(),
        p.nameKey(), null, p.sheltered());
    // Passes the level's seed so the choice is tied to this world; the place's data is used as the
    // surroundings the choice draws on.
    return Village.choose(pl.data(), shape, null, pl.level().m_7328_()).look();
  }

  /** Whether this person is a named figure: a name key, sheltered, or one of the named. */
  private static boolean named(LivingData.Person person) {
    // Any one of the three marks is enough; the named flag makes RULES.newcomer refuse, and the
    // free list leaves such places out.
    return person.nameKey() != null || person.sheltered()
        || NamedLife.NAMED.contains(person.id());
  }

  // ------------------------------------------------------------------ Code handling

  /** Registers a new code for this preview and returns it. */
  private static String show(CommandSourceStack source, Kind kind, String key) {
    // Who a code belongs to is the sender's name plus the entity's UUID; the console has no
    // entity, so its UUID is null and Objects.equals compares it safely below.
    String who = source.m_81368_();
    // A preview by the same sender for the same kind and key voids the older code, so at most one
    // such code waits and an older [Confirm] line stops working.
    java.util.UUID uuid = source.m_81373_() == null ? null : source.m_81373_().m_20148_();
    // A new preview replaces the old one of the same kind and key for the same source.
    PENDING.values().removeIf(p -> p.kind() == kind && p.key().equals(key)
        && p.who().equals(who) && Objects.equals(p.uuid(), uuid));
    // Drawn until it is unused, for example nextInt giving 41457 prints as "00a1f1"; with 2^24
    // possible values a clash just means another draw.
    String code;
    do {
      // 24 bits, never one a waiting preview already holds.
      code = String.format(java.util.Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(1 << 24));
    } while (PENDING.containsKey(code));
    // The deadline is a nanoTime reading plus 60 s, so it measures elapsed time and is unaffected
    // by changes to the wall clock.
    PENDING.put(code, new Pending(kind, key, code, who, uuid, System.nanoTime() + CONFIRM_NANOS));
    return code;
  }

  /**
   * Returns the pending entry only when RULES.confirm accepts it, so every confirm command shares
   * one code check.
   */
  private static Pending admitted(CommandSourceStack source, Kind kind, String key, String typed) {
    // Codes are stored in lowercase hex, so a typed "00A1F1" is folded to match.
    String code = typed.toLowerCase(java.util.Locale.ROOT);
    Pending p = PENDING.get(code);
    long now = System.nanoTime();
    java.util.UUID uuid = source.m_81373_() == null ? null : source.m_81373_().m_20148_();
    // The rule checks in order: a code exists, it has not run out, it belongs to this kind and
    // key, and to this sender by name and UUID; only the first failing reason is shown.
    String why = RULES.confirm(p, kind, key, source.m_81368_(), uuid, now);
    if (why != null) {
      // An expired code is dropped when it is tried.
      if (p != null && p.until() < now)
        PENDING.remove(code);
      source.m_81352_(Component.m_237113_(key + ": " + why + ". Nothing changed."));
      return null;
    }
    return p;
  }

  /**
   * Cancels every code of this kind and key that the sender holds; another operator's code for the
   * same key stays valid.
   */
  private static int cancel(CommandSourceStack source, Kind kind, String key) {
    String who = source.m_81368_();
    java.util.UUID uuid = source.m_81373_() == null ? null : source.m_81373_().m_20148_();
    // removeIf tells whether anything was removed, which picks the message; either way the command
    // counts as success.
    boolean any = PENDING.values().removeIf(p -> p.kind() == kind && p.key().equals(key)
        && p.who().equals(who) && Objects.equals(p.uuid(), uuid));
    source.m_288197_(() -> Component.m_237113_(any
            ? "Cancelled: the code for " + key + " is void. Nothing changed."
            : "Nothing of yours waits for " + key + ". Nothing changed.")
        .m_130940_(ChatFormatting.GOLD), false);
    return 1;
  }

  /** The line of a preview that carries its code, with confirm and cancel buttons. */
  private static Component confirmLine(CommandSourceStack source, Kind kind, String key, String code) {
    // The confirm button suggests rather than runs, so the full command with the code lands in the
    // chat line and must be sent deliberately; cancel runs at once, since it changes nothing.
    String confirm = ROOT + kind.word + " " + key + " " + CONFIRM + " " + code;
    // Says "60 s" as fixed text, so it has to match CONFIRM_NANOS by hand.
    return Component.m_237113_("Code " + code + ", valid 60 s, only for " + source.m_81368_() + ": ")
        .m_7220_(button("[Confirm]", confirm, false))
        .m_7220_(Component.m_237113_(" "))
        .m_7220_(button("[Cancel]", ROOT + kind.word + " " + key + " " + CANCEL, true));
  }

  /**
   * run chooses between running the command on click (aqua) and placing it in the chat box
   * (green), so the colour tells the operator which will happen.
   */
  private static MutableComponent button(String label, String command, boolean run) {
    return Component.m_237113_(label).m_130938_(style -> style.m_131162_(true)
        .m_131140_(run ? ChatFormatting.AQUA : ChatFormatting.GREEN)
        .m_131142_(new ClickEvent(run ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND, command)));
  }

  // ------------------------------------------------------------------ Lifecycle

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Drops every code held by the player who left; console codes have a null UUID and never match
    // here.
    java.util.UUID gone = event.getEntity().m_20148_();
    PENDING.values().removeIf(p -> gone.equals(p.uuid()));
  }

  /**
   * Codes live only in memory, so clearing them on stop keeps nothing from a previous run; a
   * restart starts with an empty map either way.
   */
  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // A stop clears every code.
    PENDING.clear();
  }

  // ------------------------------------------------------------------ The rules

  /** The decisions of the commands: each answers null when allowed, otherwise why not. */
  interface Rules {
    /**
     * Takes plain facts rather than server objects, so checkRules can test an implementation
     * without a running server.
     */
    String restore(String world, boolean finalWorld, boolean inSave, String said, boolean inData);

    /**
     * The parameter order matters: free() and place() pass flags by position, and a swap would
     * silently change which places take newcomers.
     */
    String newcomer(String world, boolean finalWorld, boolean inSave, boolean newcomer,
                    boolean inData, boolean named, boolean fixedLook,
                    boolean holdMet, boolean holderAlive);

    /**
     * now is passed in rather than read, so the checks can test the deadline at exact values such
     * as 999 and 1001.
     */
    String confirm(Pending p, Kind kind, String key, String who, java.util.UUID uuid, long now);
  }

  /** Where a key lives: whether the death rule holds there, its level, data and place. */
  private static Where where(MinecraftServer server, String key, String slot) {
    // Returns all four parts together; any step that fails leaves its own part and everything
    // built on it null rather than throwing.
    String world = People.worldOf(key);
    net.minecraft.resources.ResourceLocation at = world == null
        ? null
        : net.minecraft.resources.ResourceLocation.m_135820_(world);
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = at == null ? null
        : net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, at);
    LivingData.World data = dim == null
        ? null
        : LivingData.of(dim).orElse(null);
    // finalWorld needs the world id to be among the death-rule worlds; the place entry is looked
    // up only when both data and slot are known.
    return new Where(world != null && LifeRule.FINAL_WORLDS.contains(world),
        dim == null ? null : server.m_129880_(dim), data,
        data == null || slot == null ? null : data.person(slot));
  }

  /**
   * Carries the death-rule flag, the loaded level (null if not loaded), the world's living data
   * and the person entry of the place.
   */
  private record Where(boolean finalWorld, net.minecraft.server.level.ServerLevel level,
                       LivingData.World world, LivingData.Person data) {
  }

  /** The translated name of the place's role. */
  private static String role(Where w) {
    // Resolves the role's translation key to text with the server's translations; this expects
    // both the world data and the place entry to be present.
    return Component.m_237115_(LivingData.nameKey(w.world(), w.data())).getString();
  }

  /** Where and when someone is set down: the role's first place, loaded or not yet. */
  private static String home(Where w) {
    // Without data or a start position the text stays general; without a loaded level the chunk
    // cannot be asked, and the general text is used too.
    BlockPos at = w.world() != null && w.data() != null ? Village.startOf(w.world(), w.data()) : null;
    if (at != null && w.level() != null) {
      // Block coordinates shifted right by 4 give chunk coordinates, for example x 100 gives chunk
      // 6; the chunk is only asked for, not loaded, so a non-null answer counts as loaded.
      boolean loaded = w.level().m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) != null;
      return "at the role's first place " + at.m_123344_() + " - "
          + (loaded
              ? "its ground is loaded now: at once, once it stands"
              : "once someone is there and its ground stands");
    }
    return "at the role's first place once its ground stands";
  }

  /** The person's given name in quotes, or nothing. */
  private static String said(People.Person p) {
    // Quoted only for a name ResidentNames accepts as given; a null person also gives an empty
    // string, so callers can append it unconditionally.
    return p != null && ResidentNames.given(p.name) ? " \"" + p.name + "\"" : "";
  }

  /**
   * Without a death entry it says only "dead"; with one it says the day and cause, and adds "by"
   * only when a killer is recorded.
   */
  private static String death(People.Person p) {
    People.Death d = p.death;
    return d == null
        ? "dead"
        : "dead since day " + d.day() + " (" + d.cause() + (d.by().isEmpty() ? "" : " by " + d.by()) + ")";
  }

  /**
   * An empty string is returned as is, so a blank text never reaches charAt.
   */
  private static String capital(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Lists each earlier revival's source and, when recorded, who brought it about, joined by commas
   * in the order they are stored.
   */
  private static String revivals(People.Person p) {
    List<String> out = new ArrayList<>();
    for (People.Revival r : p.revived)
      out.add(r.dragon() + (r.by().isEmpty() ? "" : " by " + r.by()));
    return String.join(", ", out);
  }

  /** Only a player or the console may ask - never a command block or another entity. */
  static boolean mayAsk(boolean player, boolean hasEntity, boolean level4) {
    // A player passes regardless of level; a source without an entity passes only at level 4; any
    // other entity never passes. check() tests all four cases.
    return player || (!hasEntity && level4);
  }

  /** The rules the commands use. */
  static final Rules RULES = new Rules() {
    // The order of the checks below decides which one reason is shown when several apply.
    @Override
    public String restore(String world, boolean finalWorld, boolean inSave, String said, boolean inData) {
      // A null world means the key named no known world, for example a bare id that keyOf could
      // not complete.
      if (world == null)
        return "that is no person's key - expected <source>:<id>, as '" + ROOT + "restore' lists them";
      if (!finalWorld)
        return "nobody dies for good in that world (the death rule is Vegeta's, never the Namek island's)";
      if (!inSave)
        return "that world is not part of this save";
      if (said == null)
        return "nobody of that name lives in this save";
      // "tot" is the only said value treated as dead; any other value, a living state included,
      // refuses.
      if (!"tot".equals(said))
        return "they are not dead";
      // Nobody is set down where the data has no role and place for them.
      if (!inData)
        return "nobody of that name lives in this world's data any more"
            + " - nobody is set down without a role and a place";
      return null;
    }

    // Also checked in this order; free() relies on the first flags being settled before it calls.
    @Override
    public String newcomer(String world, boolean finalWorld, boolean inSave, boolean newcomer,
                           boolean inData, boolean named, boolean fixedLook,
                           boolean holdMet, boolean holderAlive) {
      if (world == null)
        return "that is no place's key - expected <source>:<place>, as '" + ROOT + "newcomer' lists them";
      // A key naming a newcomer is refused before the world checks, so "vegeta:a~1" is rejected
      // even where the death rule holds.
      if (newcomer)
        return "give the place, not a person (without '~')";
      if (!finalWorld)
        return "a newcomer moves in only where people die for good (Vegeta)"
            + " - everyone else comes back by themselves";
      if (!inSave)
        return "that world is not part of this save";
      if (!inData)
        return "no place of that name in this world's data";
      // Checked before the look, so a named place with a fixed look reports the named reason.
      if (named)
        return "that is a named figure's place - they never die for good, nobody moves into it";
      if (fixedLook)
        return "the data fixes this place's look - a newcomer would look exactly like the one before";
      // A place that was never held keeps its own person, so a newcomer would take the place of
      // someone who never lived there.
      if (!holdMet)
        return "this place was never held yet - its own person is set down as always";
      // Checked last, so every other reason wins over a living holder.
      if (holderAlive)
        return "the place is held by someone alive"
            + " - a newcomer moves only into a place whose people are all dead";
      return null;
    }

    // Accepts only when every check passes; the sender's name and UUID must both match, so a
    // console confirm fails on a player's code even under the same name.
    @Override
    public String confirm(Pending p, Kind kind, String key, String who, java.util.UUID uuid, long now) {
      if (p == null)
        return "no preview waits under this code - it was never shown, was cancelled or used,"
            + " or a restart cleared it; show it again";
      // A strict "less than": a deadline of 1000 still accepts at now 1000 and refuses at 1001.
      if (p.until() < now)
        return "the code has run out (60 s) - show the preview again";
      // Kind and key are checked together, so a code is bound to exactly one action on one target.
      if (p.kind() != kind || !p.key().equals(key))
        return "the code belongs to '" + p.kind().word + " " + p.key() + "', not to this";
      if (!p.who().equals(who) || !Objects.equals(p.uuid(), uuid))
        return "the code was shown to " + p.who() + ", not to you";
      return null;
    }
  };

  /** How many faults of {@link #BROKEN} the cases must catch at least. */
  private static final int BROKEN_FAULTS = 6;

  /**
   * A rule set that only asks whether a person, a place or a code is there at all - the
   * cases of {@link #checkRules} must catch its faults.
   */
  static final Rules BROKEN = new Rules() {
    // Refuses only an unknown person, so it lets through the living, other worlds and people
    // missing from the data.
    @Override
    public String restore(String world, boolean finalWorld, boolean inSave, String said, boolean inData) {
      return said == null
          ? "unknown"
          : null;
    }

    // Ignores world, rule, newcomer key, named figure, fixed look and a living holder, all of
    // which checkRules tests.
    @Override
    public String newcomer(String world, boolean finalWorld, boolean inSave, boolean newcomer,
                           boolean inData, boolean named, boolean fixedLook,
                           boolean holdMet, boolean holderAlive) {
      return inData && holdMet
          ? null
          : "no";
    }

    // Accepts any existing code, so it ignores expiry, kind, key and owner.
    @Override
    public String confirm(Pending p, Kind kind, String key, String who, java.util.UUID uuid, long now) {
      return p == null
          ? "none"
          : null;
    }
  };

  /** Self-check of the rules, the record and the names; returns what is wrong. */
  public static List<String> check() {
    // The real rules must pass every case, so any entry here is a real fault.
    List<String> wrong = checkRules(RULES);
    // The weak set is expected to fail; traced through checkRules it fails seven of the messages
    // (two restore, two newcomer, three confirm), one above the floor of BROKEN_FAULTS, so weaker
    // cases would show up here.
    List<String> caught = checkRules(BROKEN);
    if (caught.size() < BROKEN_FAULTS)
      wrong.add("the cases catch " + caught.size() + " of " + BROKEN_FAULTS + " faults of a broken rule set: "
          + caught);
    wrong.addAll(checkRecord());
    wrong.addAll(checkNames());
    // The gate itself: exactly a player or the console.
    if (!mayAsk(true, true, false) || !mayAsk(false, false, true) || mayAsk(false, false, false)
        || mayAsk(false, true, true))
      wrong.add("not exactly a player or the console may ask (a command block or another entity could)");
    // The second key only comes out right when exactly one world carries the death rule and its
    // source is "vegeta"; a key with a colon must stay as typed.
    if (!"vegeta:a~1".equals(keyOf("vegeta:a~1"))
        || !"vegeta:palast_wache_platz".equals(keyOf("palast_wache_platz")))
      wrong.add("a typed key or bare id is misread");
    return wrong;
  }

  /** The cases a rule set must answer right; returns what it answers wrong. */
  private static List<String> checkRules(Rules r) {
    // Each message is added once however many of its joined cases fail, so the count measures
    // failing groups, not single calls.
    List<String> wrong = new ArrayList<>();
    String vegeta = "dmzsparking:vegeta";
    if (r.restore(vegeta, true, true, "tot", true) != null)
      wrong.add("a dead person of Vegeta cannot be restored");
    if (r.restore("dmzsparking:namek_origin", false, true, "tot", true) == null
        || r.restore(null, false, false, "tot", true) == null)
      wrong.add("a person of the island (or of no world) can be restored");
    if (r.restore(vegeta, true, true, "lebend", true) == null || r.restore(vegeta, true, true, null, true) == null
        || r.restore(vegeta, true, true, "tot", false) == null)
      wrong.add("someone alive, unknown or no longer in the data can be restored");
    if (r.newcomer(vegeta, true, true, false, true, false, false, true, false) != null)
      wrong.add("a free place takes no newcomer");
    if (r.newcomer(vegeta, true, true, false, true, false, false, true, true) == null
        || r.newcomer(vegeta, true, true, false, true, false, false, false, false) == null)
      wrong.add("a place held by someone alive (or never met) takes a newcomer");
    if (r.newcomer(vegeta, true, true, false, true, true, false, true, false) == null
        || r.newcomer(vegeta, true, true, false, true, false, true, true, false) == null
        || r.newcomer("dmzsparking:namek_origin", false, true, false, true, false, false, true, false) == null
        || r.newcomer(vegeta, true, true, true, true, false, false, true, false) == null)
      wrong.add("a named figure's place, a fixed look, the island or a newcomer's own key takes a newcomer");
    UUID op = new UUID(1L, 1L);
    // A pending code valid until 1000, used below with now at 999 and 1001 to probe the deadline.
    Pending p = new Pending(Kind.RESTORE, "vegeta:a", "abc123", "Veyra", op, 1000L);
    if (r.confirm(p, Kind.RESTORE, "vegeta:a", "Veyra", op, 999L) != null)
      wrong.add("a fair confirmation in time is refused");
    // At 1001 the code must be refused; this case alone catches a rule set that never checks
    // expiry.
    if (r.confirm(p, Kind.RESTORE, "vegeta:a", "Veyra", op, 1001L) == null)
      wrong.add("a code works after its 60 s");
    // A different name with a different UUID, and the same name with no UUID as the console would
    // send, must both fail.
    if (r.confirm(p, Kind.RESTORE, "vegeta:a", "Gast", new UUID(2L, 2L), 999L) == null
        || r.confirm(p, Kind.RESTORE, "vegeta:a", "Veyra", null, 999L) == null)
      wrong.add("another operator's code (or the console with a player's) works");
    if (r.confirm(p, Kind.RESTORE, "vegeta:b", "Veyra", op, 999L) == null
        || r.confirm(p, Kind.NEWCOMER, "vegeta:a", "Veyra", op, 999L) == null
        || r.confirm(null, Kind.RESTORE, "vegeta:a", "Veyra", op, 999L) == null)
      wrong.add("a code works for another person, the other command, or without a preview");
    return wrong;
  }

  /** The record side of newcomers and restores, on a fresh record. */
  private static List<String> checkRecord() {
    List<String> wrong = new ArrayList<>();
    // An empty tag gives a fresh record, so these cases depend on nothing saved.
    People people = People.read(new net.minecraft.nbt.CompoundTag());
    // Adopts a person into place "a" of source "vegeta" with the default look; while no newcomer
    // exists, that person holds the place and is not resting.
    People.Person a = people.adopt("vegeta:a", "dmzsparking:vegeta", 5L, SaiyanLook.DEFAULT);
    people.name(a, "Wirsk", 1L);
    if (people.holder("vegeta", "a") != a || people.resting(a))
      wrong.add("a place without a newcomer is not held by its own person, as before");
    // After the death the story length is kept, so the check below can prove the newcomer's
    // arrival did not write into it.
    people.died(a, new People.Death(10L, 0L, "player", "dmzsparking:vegeta",
        net.minecraft.core.BlockPos.f_121853_, "Veyra", "u"));
    int story = a.history.size();
    // The first newcomer of place "a" must get key "vegeta:a~1", hold place "a", be alive, have no
    // revivals or death, and start its story with an arrival entry.
    People.Person n = people.arrive("vegeta", "a", 20L, "dmzsparking:vegeta", null, "Mangor");
    if (!"vegeta:a~1".equals(n.key) || n.dead() || !"a".equals(n.place)
        || !"Mangor".equals(n.name) || !n.revived.isEmpty() || n.death != null
        || n.history.isEmpty() || !"zugezogen".equals(n.history.get(0).kind()))
      wrong.add("a newcomer is not a new person (own key, name, story, alive, holding the place)");
    if (!a.dead() || !"Wirsk".equals(a.name) || a.history.size() != story || a.death == null)
      wrong.add("a newcomer changes the one before (death, name or story)");
    // The newcomer holds the place, and the next newcomer's key counts on.
    if (people.holder("vegeta", "a") != n
        || !"vegeta:a~2".equals(people.nextNewcomer("vegeta", "a")))
      wrong.add("the newcomer does not hold the place, or the next newcomer's key repeats one");
    // The operator's restore brings back the same person; the newcomer keeps the place.
    People.Result back = people.reviveRecord("vegeta:a", "Veyra (operator)", "betreiber", 30L);
    // Restoring the old holder while the newcomer lives must leave the newcomer holding the place
    // and the restored person resting, with "betreiber" as the revival's source.
    if (!back.done() || a.dead() || people.holder("vegeta", "a") != n
        || !people.resting(a) || people.resting(n)
        || !"betreiber".equals(a.revived.get(0).dragon()))
      wrong.add("a restore while a newcomer holds the place does not bring back the same"
          + " person without pushing the newcomer out");
    // A second restore at the same time finds the person alive and must not succeed.
    if (people.reviveRecord("vegeta:a", "Gast (operator)", "betreiber", 30L).done())
      wrong.add("a second restore in the same tick brings back someone alive");
    // An operator restore must leave the dragon's one revival still available to this person.
    if (LifeRule.REAL.refusal("tot", a.revived, "shenron") != null)
      wrong.add("an operator's restore counts as Shenron's one revival");
    // A save in between keeps who moved in, where and when, and who holds the place.
    People saved = People.read(people.m_7176_(new net.minecraft.nbt.CompoundTag()));
    // The record is written and read back, and the newcomer's place, arrival time, holding and the
    // old holder's resting must survive.
    People.Person n2 = saved.get("vegeta:a~1");
    if (n2 == null || !"a".equals(n2.place) || n2.arrived == null || n2.arrived != 20L
        || saved.holder("vegeta", "a") != n2 || !saved.resting(saved.get("vegeta:a")))
      wrong.add("a newcomer's place and arrival, and who holds the place, do not survive a save");
    // Once the newcomer dies, the place must go back to the restored person, and only the newcomer
    // counts as dead.
    people.died(n, new People.Death(40L, 1L, "player", "dmzsparking:vegeta",
        net.minecraft.core.BlockPos.f_121853_, "Veyra", "u"));
    if (people.holder("vegeta", "a") != a || people.resting(a))
      wrong.add("the one restored does not hold the place again once the newcomer dies");
    if (people.dead().size() != 1 || people.dead().get(0) != n)
      wrong.add("a dead newcomer is not among the dead a wish or a restore can bring back");
    // A record without newcomer fields is read and written as before.
    net.minecraft.nbt.CompoundTag old = new net.minecraft.nbt.CompoundTag();
    // A record holding a person entry with no newcomer fields must read as holding its own place
    // with no arrival, and write back with no arrival field added.
    net.minecraft.nbt.CompoundTag all = new net.minecraft.nbt.CompoundTag();
    all.m_128365_("vegeta:b", new net.minecraft.nbt.CompoundTag());
    old.m_128365_("personen", all);
    People before = People.read(old);
    if (before.holder("vegeta", "b") != before.get("vegeta:b") || before.get("vegeta:b").arrived != null
        || before.m_7176_(new net.minecraft.nbt.CompoundTag()).m_128469_("personen").m_128469_("vegeta:b")
            .m_128441_("zugezogen"))
      wrong.add("a record from before Schritt 14 is not read and written as before");
    // slotOf takes the part before "~" from a newcomer key, the id of a plain key when the place
    // field is null, null for an empty place field, and the field itself otherwise.
    if (!"a".equals(People.slotOf("vegeta:a~3", null)) || !"b".equals(People.slotOf("vegeta:b", null))
        || People.slotOf("vegeta:b", "") != null || !"c".equals(People.slotOf("vegeta:b", "c")))
      wrong.add("a person's place is misread from key and field");
    return wrong;
  }

  /** A newcomer's name comes from the name pool, never one already held or planned. */
  private static List<String> checkNames() {
    // Uses a fixed seed and a five-name pool so the planned names and the newcomer's name can be
    // compared exactly.
    List<String> wrong = new ArrayList<>();
    List<String> pool = List.of("Alpha", "Beta", "Gamma", "Delta", "Epsilon");
    // The plan keeps one name for "a" and reserves the lowercase "raditz"; the newcomer's name
    // must differ from every planned one.
    Map<String, String> plan = ResidentNames.plan(7L, List.of("a", "b"),
        Map.of("a", "Alpha"), pool, Set.of("raditz"));
    java.util.Set<String> taken = java.util.Set.of("Alpha");
    // Asked twice with the same inputs, the answer must be the same, so a preview and its confirm
    // name the same newcomer.
    String name = ResidentNames.newcomerName(7L, "a~1", List.of("a", "b"),
        Map.of("a", "Alpha"), pool, Set.of("raditz"), taken);
    if (name == null || plan.containsValue(name))
      wrong.add("a newcomer is given the name of the one before or one the plan keeps for a person of the data");
    // Objects.equals also treats two null answers as equal, so this case holds even when no name
    // is given.
    if (!Objects.equals(name,
        ResidentNames.newcomerName(7L, "a~1", List.of("a", "b"), Map.of("a", "Alpha"),
            pool, Set.of("raditz"), taken)))
      wrong.add("a newcomer's name is not the same from the same seed");
    // A spent list gives no name at all.
    if (ResidentNames.newcomerName(7L, "a~1", List.of("a"), Map.of("a", "Alpha"),
        List.of("Alpha"), Set.of(), java.util.Set.of("Alpha")) != null)
      wrong.add("a spent list gives a newcomer a name already held");
    // The reserved names are kept in lowercase.
    Set<String> withNew = new HashSet<>(Set.of("raditz"));
    // The newcomer's name is added to the reserved set in lowercase, since that set is kept in
    // lowercase; with no name an empty string is added.
    withNew.add(name == null ? "" : name.toLowerCase(java.util.Locale.ROOT));
    // The plan for the data's people must stay the same once the newcomer's name is reserved as
    // well, so naming a newcomer never renames anyone already planned.
    if (!plan.equals(ResidentNames.plan(7L, List.of("a", "b"), Map.of("a", "Alpha"),
        pool, withNew)))
      wrong.add("a newcomer's name changes the names planned for the data's people");
    return wrong;
  }
}
