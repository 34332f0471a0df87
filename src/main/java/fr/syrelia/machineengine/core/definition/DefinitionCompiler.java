package fr.syrelia.machineengine.core.definition;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.addon.RegistrationContext;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.definition.BehaviorType;
import fr.syrelia.machineengine.api.definition.DefinitionContext;
import fr.syrelia.machineengine.api.definition.DefinitionFile;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.item.ItemTagContribution;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.machine.CatchUpPolicy;
import fr.syrelia.machineengine.api.machine.MachineBehavior;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.multiblock.MultiblockDefinitions;
import fr.syrelia.machineengine.api.multiblock.MultiblockType;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.Recipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.registry.ReloadContext;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.match.ResourceMatcher;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;
import fr.syrelia.machineengine.api.resource.tag.ResourceTagContribution;
import fr.syrelia.machineengine.api.version.Version;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.core.resource.fluid.FluidSpecParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles parsed {@link DefinitionFile}s into the registrations of the {@code definitions}
 * addon. Every failing entry is skipped — with a {@link Diagnostic diagnostic} describing the
 * problem — without aborting the rest of the file.
 *
 * <p>Reads the raw sections ({@code resource-categories}, {@code resource-types},
 * {@code recipe-types}, {@code machines}, {@code multiblocks}, {@code recipes},
 * {@code item-tags}, {@code resource-tags}).
 *
 * <p><b>Static vs reloadable.</b> Resource categories, resource types, recipe types, machines
 * and multiblocks are <em>static</em> (registered once at startup). Recipes, item tags and
 * resource tags are <em>reloadable</em> (compiled on every reload). Recipes are only compiled
 * when the item resolver is {@link ItemResolver#ready() ready}.
 */
public final class DefinitionCompiler {

  /**
   * The owning addon's id — content registered by this compiler is namespaced by it.
   */
  public static final AddonId ADDON = new AddonId("definitions");

  /**
   * Maximum {@code slots}/{@code upgrade-slots} a definition may declare. A larger value is
   * skipped at compile time.
   */
  static final int MAX_SLOTS = 4_096;

  private DefinitionCompiler() {
  }

  /**
   * Resolves item-based resources ({@code {item: <id>, amount: n}}). A platform supplies its
   * own; the headless runtime uses {@link #NONE}, which makes item references fail softly
   * (skipped with a diagnostic).
   */
  @FunctionalInterface
  public interface ItemResolver {

    /**
     * Resolves the resource variant for the given item id.
     */
    @NotNull
    Result<ResourceVariant> item(@NotNull Key id);

    /**
     * Whether resolution works at this moment; recipes are only compiled when it does.
     */
    default boolean ready() {
      return true;
    }

    /**
     * The headless resolver: platform resources are not available.
     */
    ItemResolver NONE = id -> Result.err(MachineError.of(DiagnosticCodes.DEFINITION_SKIPPED,
        "item resources need a platform (items are not available headless)"));

  }

  /**
   * Builds the definitions-addon registration.
   *
   * @param files source of the parsed definition files (re-read on every reload)
   * @param items item-resource resolver ({@link ItemResolver#NONE} on the headless runtime)
   * @param after addons this one loads after
   * @param version the addon version
   */
  @NotNull
  public static AddonRegistration registration(@NotNull Supplier<List<DefinitionFile>> files,
      @NotNull ItemResolver items, @NotNull Collection<AddonId> after,
      @NotNull Version version) {
    AddonRegistration.Builder builder = AddonRegistration.builder(ADDON, version);
    after.forEach(addon -> builder.after(addon.name()));
    return builder.register(context -> {
      // Static content: registered once, at loading time.
      List<DefinitionFile> loaded = enabled(files.get());
      compileStatic(context, loaded, items);
      context.recipes(reload -> {
        // Recipes on an inert item-resolver could never work — skip them
        // rather than flood every boot and reload with errors.
        if (items.ready()) {
          compileRecipes(reload, enabled(files.get()), items);
        }
      });
      // Item tags and resource tags are reloadable and re-read the files on every reload.
      context.itemTags(reload -> compileItemTags(reload, enabled(files.get())));
      context.reloadable(Registries.RESOURCE_TAG, reload -> compileResourceTags(reload,
          enabled(files.get())));
    }).build();
  }

  /**
   * Definitions turned off at the root ({@code enabled: false}) are left out entirely.
   */
  private static List<DefinitionFile> enabled(List<DefinitionFile> files) {
    return files.stream()
        .filter(file -> file.content().getBool("enabled").toOptional().orElse(true))
        .toList();
  }

  /**
   * Static content of all files, in order: categories, types, multiblocks, machines.
   */
  static void compileStatic(RegistrationContext context, List<DefinitionFile> files,
      ItemResolver items) {
    Consumer<Diagnostic> report = context::report;

    // Pass 1: custom resource categories.
    for (DefinitionFile file : files) {
      entries(file, "resource-categories", report, (key, spec, where) -> {
        DataMap map = asMap(spec, where, report);
        if (map == null) {
          return;
        }
        ResourceCategory.Builder builder = ResourceCategory.builder(key)
            .unit(map.getString("unit").toOptional().orElse(""));
        long scale = map.getLong("scale").toOptional().orElse(0L);
        if (scale < 0 || scale > 18) {
          skip(report, where, "scale must be within 0..18");
          return;
        }
        context.resourceCategories().register(builder.scale((int) scale).build());
      });
    }

    // Pass 2: custom resource types + recipe types (referencing all categories).
    for (DefinitionFile file : files) {
      entries(file, "resource-types", report, (key, spec, where) -> {
        DataMap map = asMap(spec, where, report);
        if (map == null) {
          return;
        }
        boolean fluidSection = map.has("fluid");
        Result<ResourceCategory> category;
        if (!map.has("category") && fluidSection) {
          category = Result.ok(Fluids.category());
        } else {
          category = map.getString("category")
              .flatMap(Codecs::parseKey)
              .flatMap(id -> lookup(context.registries(), Registries.RESOURCE_CATEGORY, id));
        }
        if (category.isErr()) {
          skip(report, where, category.error().message());
          return;
        }
        String text = map.getString("color").toOptional().orElse(null);
        Integer color = text == null ? null : ResourceType.parseColor(text);
        if (text != null && color == null) {
          skip(report, where, "color must be \"#RRGGBB\" but is " + text);
          return;
        }
        // A type with a fluid section or in the fluid category is built as a fluid type.
        if (!fluidSection && category.value() != Fluids.category()) {
          context.resourceTypes().register(color == null
              ? ResourceType.of(key, category.value())
              : ResourceType.of(key, category.value(), color));
          return;
        }
        if (category.value() != Fluids.category()) {
          skip(report, where, "a fluid section needs the fluid category "
              + Fluids.CATEGORY_KEY.asString());
          return;
        }
        FluidType.Builder builder = FluidType.builder(key);
        if (color != null) {
          builder.color(color);
        }
        if (fluidSection) {
          DataMap fluid = asMap(map.get("fluid").orElseThrow(), where + ".fluid", report);
          if (fluid == null) {
            return;
          }
          Result<FluidType.Builder> applied = FluidSpecParser.apply(builder, fluid,
              context.registries(), null);
          if (applied.isErr()) {
            skip(report, where + ".fluid", applied.error().message());
            return;
          }
        }
        context.resourceTypes().register(builder.build());
      });
      for (Key key : keys(file, "recipe-types", report)) {
        context.recipeTypes().register(RecipeType.of(key, ProcessingRecipe.class));
      }
    }

    // Pass 3: multiblock structures.
    for (DefinitionFile file : files) {
      entries(file, "multiblocks", report, (key, spec, where) -> {
        DataMap map = asMap(spec, where, report);
        if (map == null) {
          return;
        }
        Result<MultiblockType> type = MultiblockDefinitions.type(key, map);
        if (type.isErr()) {
          skip(report, where, type.error().message());
          return;
        }
        context.multiblockTypes().register(type.value());
      });
    }

    // Pass 4: machines.
    for (DefinitionFile file : files) {
      entries(file, "machines", report, (key, spec, where) -> {
        DataMap map = asMap(spec, where, report);
        if (map == null) {
          return;
        }
        Result<MachineType> machine = machine(key, map, new Context(context.registries(), items));
        if (machine.isErr()) {
          skip(report, where, machine.error().message());
          return;
        }
        context.machineTypes().register(machine.value());
      });
    }
  }

  private static Result<MachineType> machine(Key key, DataMap map, Context context) {
    MachineType.Builder builder = MachineType.builder(key);

    DataMap storages = map.getMap("storages").toOptional().orElse(DataMap.EMPTY);
    for (var entry : storages.entries().entrySet()) {
      if (!(entry.getValue() instanceof DataMap storage)) {
        return invalid("storages." + entry.getKey() + " must be a map");
      }
      long slots = storage.getLong("slots").toOptional().orElse(1L);
      if (slots < 0 || slots > MAX_SLOTS) {
        return invalid("storages." + entry.getKey()
            + ".slots must be within 0.." + MAX_SLOTS);
      }
      Result<Long> capacity = storage.getLong("capacity");
      if (capacity.isErr()) {
        return invalid("storages." + entry.getKey() + ".capacity is required");
      }
      if (capacity.value() < 0) {
        return invalid("storages." + entry.getKey() + ".capacity must be 0 or more");
      }
      ResourcePredicate filter = ResourcePredicate.any();
      if (storage.has("filter")) {
        Result<ResourcePredicate> parsed = context.predicate(storage.get("filter").orElseThrow());
        if (parsed.isErr()) {
          return invalid("storages." + entry.getKey() + ".filter: " + parsed.error().message());
        }
        filter = parsed.value();
      }
      builder.storage(new StorageDefinition(entry.getKey(), (int) slots, capacity.value(),
          filter));
    }

    DataMap ports = map.getMap("ports").toOptional().orElse(DataMap.EMPTY);
    for (var entry : ports.entries().entrySet()) {
      if (!(entry.getValue() instanceof DataMap port)) {
        return invalid("ports." + entry.getKey() + " must be a map");
      }
      Result<PortDefinition> parsed = port(entry.getKey(), port, context);
      if (parsed.isErr()) {
        return invalid("ports." + entry.getKey() + ": " + parsed.error().message());
      }
      builder.port(parsed.value());
    }

    long upgradeSlots = map.getLong("upgrade-slots").toOptional().orElse(0L);
    if (upgradeSlots < 0 || upgradeSlots > MAX_SLOTS) {
      return invalid("upgrade-slots must be within 0.." + MAX_SLOTS);
    }
    builder.upgradeSlots((int) upgradeSlots, upgrade -> true);

    long catchUp = map.getLong("catch-up").toOptional().orElse(0L);
    if (catchUp > 0) {
      builder.catchUp(CatchUpPolicy.bounded(catchUp));
    }

    Result<DataMap> behavior = map.getMap("behavior");
    if (behavior.isErr()) {
      return invalid("behavior is required");
    }
    Result<BehaviorType> type = behavior.value()
        .getString("type").flatMap(Codecs::parseKey)
        .flatMap(id -> lookup(context.registries(), Registries.BEHAVIOR_TYPE, id));
    if (type.isErr()) {
      return invalid("behavior.type: " + type.error().message());
    }
    Result<MachineBehavior.Factory> factory = type.value().parse(behavior.value(), context);
    if (factory.isErr()) {
      return invalid("behavior: " + factory.error().message());
    }
    builder.behavior(factory.value());
    return Result.ok(builder.build());
  }

  private static Result<PortDefinition> port(String id, DataMap port, Context context) {
    Result<String> storage = port.getString("storage");
    if (storage.isErr()) {
      return invalid("storage is required");
    }
    PortDefinition.Builder builder = PortDefinition.builder(id, storage.value());
    if (port.has("direction")) {
      Result<String> direction = port.getString("direction");
      try {
        builder.direction(PortDirection.valueOf(direction.orElse("").toUpperCase(Locale.ROOT)));
      } catch (IllegalArgumentException e) {
        return invalid("direction must be input, output, input_output or disabled");
      }
    }
    if (port.has("sides")) {
      Result<List<String>> sides = port.require("sides")
          .flatMap(Codecs.list(Codecs.STRING)::decode);
      if (sides.isErr() || sides.value().isEmpty()) {
        return invalid("sides must be a non-empty list");
      }
      Set<RelativeSide> parsed = EnumSet.noneOf(RelativeSide.class);
      for (String side : sides.value()) {
        try {
          parsed.add(RelativeSide.valueOf(side.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
          return invalid("unknown side '" + side
              + "' (front, back, left, right, top, bottom)");
        }
      }
      List<RelativeSide> list = List.copyOf(parsed);
      builder.sides(list.getFirst(), list.subList(1, list.size()).toArray(RelativeSide[]::new));
    }
    if (port.has("filter")) {
      Result<ResourcePredicate> filter = context.predicate(port.get("filter").orElseThrow());
      if (filter.isErr()) {
        return Result.err(filter.error());
      }
      builder.filter(filter.value());
    }
    if (port.has("rate")) {
      builder.ratePerTick(port.getLong("rate").orElse(Long.MAX_VALUE));
    }
    return Result.ok(builder.build());
  }

  /**
   * Compiles the {@code item-tags} section: one {@link ItemTagContribution} per entry.
   */
  static void compileItemTags(ReloadContext<ItemTagContribution> reload,
      List<DefinitionFile> files) {
    Consumer<Diagnostic> report = reload::report;
    for (DefinitionFile file : files) {
      entries(file, "item-tags", report, (tag, spec, where) -> {
        Result<List<String>> values = Codecs.list(Codecs.STRING).decode(spec);
        if (values.isErr()) {
          skip(report, where, "must be a list of item ids or #tags");
          return;
        }
        Set<Key> items = new LinkedHashSet<>();
        Set<Key> includes = new LinkedHashSet<>();
        for (String value : values.value()) {
          boolean include = value.startsWith("#");
          Result<Key> id = Codecs.parseKey(include ? value.substring(1) : value);
          if (id.isErr()) {
            skip(report, where, "'" + value + "' is not a namespaced key");
            return;
          }
          (include ? includes : items).add(id.value());
        }
        reload.register(new ItemTagContribution(contributionKey(file, tag), tag, items,
            includes));
      });
    }
  }

  /**
   * Compiles the {@code resource-tags} section: each tag is the union of its declared types
   * and tags (nested tag references resolve across all files). Unknown references are left out
   * with one summarizing diagnostic per tag; tags without members are not registered.
   */
  static void compileResourceTags(ReloadContext<ResourceTagContribution> reload,
      List<DefinitionFile> files) {
    Consumer<Diagnostic> report = reload::report;
    // Cross-file collection first: references are resolved over all files.
    Map<Key, List<String>> declared = new LinkedHashMap<>();
    Map<Key, String> locations = new LinkedHashMap<>();
    // The file that first declares a tag owns its contribution.
    Map<Key, DefinitionFile> owners = new LinkedHashMap<>();
    for (DefinitionFile file : files) {
      entries(file, "resource-tags", report, (tag, spec, where) -> {
        Result<List<String>> values = Codecs.list(Codecs.STRING).decode(spec);
        if (values.isErr()) {
          skip(report, where, "must be a list of resource type keys or #tags");
          return;
        }
        declared.computeIfAbsent(tag, key -> new ArrayList<>()).addAll(values.value());
        locations.putIfAbsent(tag, where);
        owners.putIfAbsent(tag, file);
      });
    }
    declared.forEach((tag, values) -> {
      Set<ResourceType> members = new LinkedHashSet<>();
      List<String> missing = new ArrayList<>();
      expandResourceTag(tag, declared, reload.registries(), members, missing, new HashSet<>());
      if (!missing.isEmpty()) {
        skip(report, locations.get(tag),
            "unknown resource types or tags left out: " + missing);
      }
      // A tag without members contributes nothing.
      if (!members.isEmpty()) {
        reload.register(new ResourceTagContribution(contributionKey(owners.get(tag), tag), tag,
            members));
      }
    });
  }

  /**
   * Resolves a tag's declared entries against the type registry and the declared tags —
   * depth-first: unresolvable entries are collected into {@code missing}, tags already
   * visited are not expanded again (which also breaks cycles).
   */
  private static void expandResourceTag(Key tag, Map<Key, List<String>> declared,
      RegistryAccess registries, Set<ResourceType> members, List<String> missing,
      Set<Key> visited) {
    if (!visited.add(tag)) {
      return; // already expanded (or being expanded)
    }
    for (String value : declared.getOrDefault(tag, List.of())) {
      boolean include = value.startsWith("#");
      Result<Key> id = Codecs.parseKey(include ? value.substring(1) : value);
      if (id.isErr()) {
        missing.add(value);
        continue;
      }
      if (include) {
        if (declared.containsKey(id.value())) {
          expandResourceTag(id.value(), declared, registries, members, missing, visited);
        } else {
          missing.add(value); // unknown tag
        }
      } else {
        registries.registry(Registries.RESOURCE_TYPE).get(id.value())
            .ifPresentOrElse(members::add, () -> missing.add(value));
      }
    }
  }

  /**
   * Contribution keys are {@code <addon>:<file>/<namespace>/<value>}, with the file name
   * sanitized to valid key characters.
   */
  private static Key contributionKey(DefinitionFile file, Key tag) {
    String fileId = file.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
    return Key.key(ADDON.name(), fileId + "/" + tag.namespace() + "/" + tag.value());
  }

  /**
   * Compiles the {@code recipes} section of all files against the live registries.
   */
  static void compileRecipes(ReloadContext<Recipe> reload, List<DefinitionFile> files,
      ItemResolver items) {
    Context context = new Context(reload.registries(), items);
    Consumer<Diagnostic> report = reload::report;
    for (DefinitionFile file : files) {
      entries(file, "recipes", report, (key, spec, where) -> {
        DataMap map = asMap(spec, where, report);
        if (map == null) {
          return;
        }
        Result<ProcessingRecipe> recipe = recipe(key, map, context);
        if (recipe.isErr()) {
          skip(report, where, recipe.error().message());
          return;
        }
        reload.register(recipe.value());
      });
    }
  }

  private static Result<ProcessingRecipe> recipe(Key key, DataMap map, Context context) {
    Result<DataValue> typeSpec = map.require("type");
    if (typeSpec.isErr()) {
      return invalid("type is required");
    }
    Result<RecipeType<ProcessingRecipe>> type = context.processingRecipeType(typeSpec.value());
    if (type.isErr()) {
      return Result.err(type.error());
    }
    ProcessingRecipe.Builder builder = ProcessingRecipe.builder(key, type.value())
        .duration(map.getLong("duration").toOptional().orElse(1L));

    for (DataValue input : list(map, "inputs")) {
      Result<ResourceMatcher> matcher = context.matcher(input);
      if (matcher.isErr()) {
        return invalid("inputs: " + matcher.error().message());
      }
      builder.input(matcher.value());
    }
    for (DataValue output : list(map, "chance-outputs")) {
      if (!(output instanceof DataMap entry)) {
        return invalid("chance-outputs: each entry is a map with a chance");
      }
      Result<ResourceStack> stack = context.stack(entry);
      if (stack.isErr()) {
        return invalid("chance-outputs: " + stack.error().message());
      }
      double chance = entry.get("chance").map(value -> value instanceof DataValue.DataDouble d
          ? d.value() : value instanceof DataValue.DataLong l ? (double) l.value() : -1d)
          .orElse(-1d);
      if (chance < 0 || chance > 1) {
        return invalid("chance-outputs: chance must be between 0 and 1");
      }
      builder.chanceOutput(stack.value(), chance);
    }
    for (DataValue output : list(map, "outputs")) {
      Result<ResourceStack> stack = context.stack(output);
      if (stack.isErr()) {
        return invalid("outputs: " + stack.error().message());
      }
      builder.output(stack.value());
    }
    for (DataValue cost : list(map, "cost-per-tick")) {
      Result<ResourceStack> stack = context.stack(cost);
      if (stack.isErr()) {
        return invalid("cost-per-tick: " + stack.error().message());
      }
      builder.costPerTick(stack.value());
    }
    return Result.ok(builder.build());
  }

  /**
   * Registry- and platform-backed context of the definitions addon.
   */
  private record Context(RegistryAccess registries, ItemResolver items) implements DefinitionContext {

    @Override
    @NotNull
    public Result<ResourcePredicate> predicate(@NotNull DataValue spec) {
      if (!(spec instanceof DataMap map) || map.size() != 1) {
        return invalid("a filter is a map with one key: type, types, category, tag, item, "
            + "any, all, any-of or not");
      }
      String kind = map.keys().iterator().next();
      DataValue value = map.get(kind).orElseThrow();
      return switch (kind) {
        case "any" -> Result.ok(ResourcePredicate.any());
        case "type" -> key(value)
            .flatMap(id -> lookup(registries, Registries.RESOURCE_TYPE, id))
            .map(ResourcePredicate::type);
        case "types" -> keyList(value).flatMap(ids -> {
          List<ResourceType> types = new ArrayList<>();
          for (Key id : ids) {
            Result<ResourceType> type = lookup(registries, Registries.RESOURCE_TYPE, id);
            if (type.isErr()) {
              return Result.err(type.error());
            }
            types.add(type.value());
          }
          return Result.ok(ResourcePredicate.types(types.toArray(ResourceType[]::new)));
        });
        case "category" -> key(value)
            .flatMap(id -> lookup(registries, Registries.RESOURCE_CATEGORY, id))
            .map(ResourcePredicate::category);
        case "tag" -> key(value).map(ResourcePredicate::tag);
        case "item" -> key(value).map(Items::ofItem);
        case "item-tag" -> key(value).map(Items::inTag);
        case "all", "any-of" -> {
          if (!(value instanceof DataValue.DataList list) || list.values().isEmpty()) {
            yield invalid(kind + " needs a list of filters");
          }
          ResourcePredicate combined = null;
          for (DataValue element : list.values()) {
            Result<ResourcePredicate> part = predicate(element);
            if (part.isErr()) {
              yield part;
            }
            combined = combined == null ? part.value()
                : kind.equals("all") ? combined.and(part.value()) : combined.or(part.value());
          }
          yield Result.ok(combined);
        }
        case "not" -> predicate(value).map(ResourcePredicate::negate);
        default -> invalid("unknown filter '" + kind + "'");
      };
    }

    @Override
    @NotNull
    public Result<ResourceMatcher> matcher(@NotNull DataValue spec) {
      if (!(spec instanceof DataMap map)) {
        return invalid("expected {<filter>, amount: n}");
      }
      long amount = map.getLong("amount").toOptional().orElse(1L);
      return predicate(map.without("amount")).map(predicate -> ResourceMatcher.of(predicate, amount));
    }

    @Override
    @NotNull
    public Result<ResourceStack> stack(@NotNull DataValue spec) {
      if (!(spec instanceof DataMap map)) {
        return invalid("expected {type: <key>, amount: n} or {item: <id>, amount: n}");
      }
      long amount = map.getLong("amount").toOptional().orElse(1L);
      if (amount < 1) {
        return invalid("amount must be positive");
      }
      if (map.has("item")) {
        return map.getString("item").flatMap(Codecs::parseKey).flatMap(items::item)
            .map(variant -> variant.stack(amount));
      }
      return map.getString("type").flatMap(Codecs::parseKey)
          .flatMap(id -> lookup(registries, Registries.RESOURCE_TYPE, id))
          .map(type -> type.stack(amount));
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public Result<RecipeType<ProcessingRecipe>> processingRecipeType(@NotNull DataValue spec) {
      return key(spec).flatMap(id -> lookup(registries, Registries.RECIPE_TYPE, id))
          .flatMap(type -> type.recipeClass() == ProcessingRecipe.class
              ? Result.ok((RecipeType<ProcessingRecipe>) type)
              : invalid(type.key().asString() + " is not a processing recipe type"));
    }

  }

  /**
   * Receives one entry of a key→spec section, with its location for diagnostics.
   */
  private interface Entry {

    void accept(Key key, DataValue spec, String where);

  }

  /**
   * Invokes {@code entry} for every entry of a key→spec section, skipping malformed entries
   * (non-namespaced keys) and failing ones with diagnostics.
   */
  private static void entries(DefinitionFile file, String section, Consumer<Diagnostic> report,
      Entry entry) {
    DataValue raw = file.content().get(section).orElse(null);
    if (raw == null) {
      return;
    }
    if (!(raw instanceof DataMap map)) {
      skip(report, file.name() + " > " + section, "must be a map of <key>: <definition>");
      return;
    }
    map.entries().forEach((name, spec) -> {
      String where = file.name() + " > " + section + "." + name;
      Result<Key> key = Codecs.parseKey(name);
      // Require an explicit namespace — a bare name must not be silently moved into the
      // default namespace.
      if (key.isErr() || !name.contains(":")) {
        skip(report, where, "'" + name + "' is not a namespaced key (namespace:value)");
        return;
      }
      try {
        entry.accept(key.value(), spec, where);
      } catch (RuntimeException e) {
        // A failing definition must not abort the rest of the load.
        skip(report, where, e.getMessage());
      }
    });
  }

  private static List<Key> keys(DefinitionFile file, String section, Consumer<Diagnostic> report) {
    DataValue raw = file.content().get(section).orElse(null);
    if (raw == null) {
      return List.of();
    }
    Result<List<Key>> keys = keyList(raw);
    if (keys.isErr()) {
      skip(report, file.name() + " > " + section, keys.error().message());
      return List.of();
    }
    return keys.value();
  }

  private static List<DataValue> list(DataMap map, String key) {
    return map.get(key).map(value -> value instanceof DataValue.DataList list
        ? list.values() : List.<DataValue>of(value)).orElse(List.of());
  }

  private static Result<Key> key(DataValue value) {
    return value instanceof DataValue.DataString string
        ? Codecs.parseKey(string.value()) : invalid("expected a namespaced key");
  }

  private static Result<List<Key>> keyList(DataValue value) {
    return Codecs.list(Codecs.KEY).decode(value);
  }

  private static <T extends Keyed> Result<T> lookup(
      RegistryAccess registries, RegistryType<T> type, Key id) {
    return registries.registry(type).get(id).map(Result::ok)
        .orElseGet(() -> Result.err(new MachineError.MissingResource(type.key(), id)));
  }

  private static DataMap asMap(DataValue spec, String where, Consumer<Diagnostic> report) {
    if (spec instanceof DataMap map) {
      return map;
    }
    skip(report, where, "must be a map");
    return null;
  }

  private static <T> Result<T> invalid(String message) {
    return Result.err(MachineError.of(DiagnosticCodes.DEFINITION_SKIPPED, message));
  }

  /**
   * Reports a skipped definition as a warning with its location.
   */
  private static void skip(Consumer<Diagnostic> report, String where, String message) {
    report.accept(Diagnostic.warning(DiagnosticCodes.DEFINITION_SKIPPED, "Skipped: " + message)
        .source(ADDON)
        .location(where)
        .build());
  }

}
