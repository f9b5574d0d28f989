/*
 * Matches free-form Minecraft questions against a fixed table of topics, each holding an id, a
 * list of alias phrases and a canned response. The constructor fills the table once through add,
 * and nothing else changes it afterwards. answer normalizes the question, scores every topic by
 * its best-matching alias in three tiers (exact text, whole-word phrase, one-edit typo), and
 * returns the highest scorer, with ties going to the topic added first. byId fetches a topic
 * directly by its id. Both lookups wrap the result in an Answer, or return null when nothing fits.
 */
package dev.kirby.aiplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Bundled, dependency-free Minecraft knowledge matched against free-form questions. */
public final class GameKnowledge {
    /**
     * Insertion order matters here: answer keeps the first topic among equal scores and byId
     * returns the first id match, so moving an add call can change which topic a shared alias
     * resolves to.
     */
    private final List<Topic> topics = new ArrayList<>();

    /**
     * Aliases are compared against normalized input but are never normalized themselves. Each must
     * therefore already be lowercase and made only of the letters a to z, digits, apostrophes,
     * hyphens and single spaces; an alias with any other character cannot produce an exact or
     * phrase match.
     */
    public GameKnowledge() {
        // Resource topics come first. Because ties favour earlier topics, an exact question of
        // charcoal scores 100 + 8 = 108 both here and in the coal topic, and this wood topic wins.
        add("wood","logs,trees,lumber,planks,sapling,charcoal","Logs become four planks and can also be smelted into charcoal. Replant saplings near a lit clearing; different tree types need different space, and giant variants may require multiple saplings.");
        add("stone","stone,cobblestone,deepslate,granite,diorite,andesite,tuff,calcite","Stone is the backbone of early tools and building. Mining normal stone without Silk Touch yields cobblestone; deep underground it transitions to deepslate, which takes longer to mine.");
        // fuel also appears in the furnace topic added later, so an exact fuel question resolves
        // here. By contrast, blast furnace fuel gives furnace 20 + 2*4 + 13 = 41 through its blast
        // furnace alias, against 28 here for fuel.
        add("coal","coal,charcoal,coal ore,fuel,smelting fuel","Coal is common in exposed stone and high terrain. Charcoal is a renewable substitute made by smelting logs, and both fuel furnaces and craft torches.");
        add("iron","iron,iron ore,raw iron,iron ingot,iron golem","Iron unlocks shields, buckets, shears, hoppers, rails, anvils, and durable tools. Smelt raw iron; large ore veins can occur deep underground with tuff, while mountains expose useful deposits.");
        add("copper","copper,raw copper,oxidation,lightning rod,spyglass","Copper oxidizes through four stages unless waxed with honeycomb. It makes lightning rods, spyglasses, brushes, decorative blocks, and other copper mechanisms.");
        add("gold","gold,golden apple,powered rail,piglin,raw gold","Gold is soft but valuable for golden apples, powered rails, clocks, and Nether trading. Wearing one gold armor piece keeps ordinary piglins neutral, though brutes remain hostile.");
        add("diamond","diamond,diamonds,diamond ore,diamond gear","Diamond ore is most common deep in the Overworld, especially near Y -59, though lava is frequent there. An iron-or-better pickaxe is required, and Fortune improves the yield.");
        add("netherite","netherite,ancient debris,netherite scrap,upgrade template","Smelt ancient debris into scraps, combine four scraps with four gold ingots, then use a smithing table, a Netherite Upgrade template, and diamond gear. Ancient debris is commonly searched for around Y 15.");
        add("emerald","emerald,emerald ore,emeralds,currency","Emeralds are primarily villager currency. Trading is usually more productive than mining them, though emerald ore appears in mountain biomes.");
        add("redstone","redstone,redstone dust,power signal,circuit","Redstone dust carries power up to fifteen blocks. Torches invert signals, repeaters restore and delay them, comparators inspect states, observers detect changes, and pistons create movement.");
        // lapis also belongs to the enchanting topic. Both score 105 on an exact lapis question,
        // and this earlier topic is returned.
        add("lapis","lapis,lapis lazuli,blue ore","Lapis lazuli is required at enchanting tables and also works as blue dye. It generates underground and drops multiple pieces per ore.");
        add("quartz","quartz,nether quartz,quartz ore","Nether quartz is abundant Nether experience and a crafting ingredient for observers, comparators, daylight detectors, and decorative quartz blocks.");
        add("amethyst","amethyst,geode,budding amethyst,crystal,spyglass","Amethyst geodes contain budding amethyst that cannot normally be moved. Leave budding blocks intact and harvest mature clusters for shards used in tinted glass and spyglasses.");

        // craft, crafting and recipe are listed separately because the phrase tier matches whole
        // words only, so craft is not found inside crafting.
        add("crafting","craft,crafting,recipe,crafting table,recipe book","A crafting table expands the grid from two-by-two to three-by-three. The recipe book reveals unlocked recipes; shaped recipes need the pattern, while shapeless recipes only need the ingredients.");
        add("furnace","furnace,smelt,smelting,blast furnace,smoker,fuel","A furnace processes general recipes. Blast furnaces smelt ores and metal gear twice as fast, smokers cook food twice as fast, and fuel efficiency is measured in items smelted.");
        add("tools","pickaxe,axe,shovel,hoe,tools,tool tier","Tool type controls speed and tool tier controls which drops are obtainable. Wood leads to stone, then iron, diamond, and Netherite; gold is fast but fragile.");
        add("armor","armor,armour,helmet,chestplate,leggings,boots,shield","Armor reduces damage and enchantments specialize it. A shield blocks many frontal attacks; diamond and Netherite offer strong protection, but food, mobility, and situational awareness still matter.");
        add("enchanting","enchant,enchantment,enchanting table,bookshelf,lapis","Fifteen bookshelves with a one-block air gap unlock level-30 enchanting. Lapis and levels pay for rolls; grindstones remove most enchantments, and anvils combine or rename items.");
        add("anvil","anvil,repair,combine enchantments,too expensive","Anvils combine enchantments, repair gear, and rename items. Prior-work penalties grow with repeated operations, eventually producing 'Too Expensive' in survival mode.");
        add("potions","potion,brewing,brewing stand,blaze powder,nether wart","Most brewing starts with Nether wart making awkward potions. Add the effect ingredient, then redstone for duration, glowstone for strength, gunpowder for splash, or dragon's breath for lingering potions.");
        add("food","food,hunger,saturation,eating,starving,cooked food","Food restores hunger and hidden saturation. Cooked meats and golden carrots are efficient; keep an emergency stack and avoid sprinting or healing away the last hunger points.");
        add("storage","chest,barrel,shulker box,ender chest,storage,inventory","Chests and barrels provide local storage, shulker boxes carry contents when broken, and every player's Ender chest accesses the same private inventory across dimensions.");

        add("overworld","overworld,normal world,surface","The Overworld contains the widest biome, structure, and resource variety. Coordinates, landmarks, maps, lodestones, and Nether routes all help turn exploration into a navigable world.");
        add("nether","nether,hell dimension,nether portal","One Nether block corresponds to eight horizontal Overworld blocks. Bring fire resistance, gold armor, blocks, food, and portal relighting supplies; record both portal coordinates.");
        // The id end is not among this topic's aliases, so a question has to contain a listed
        // phrase such as the end to reach this topic.
        add("end","the end,end dimension,end islands,end gateway","The central End island holds the dragon fight. After victory, gateways lead to outer islands containing chorus plants, End cities, shulkers, and sometimes ships with Elytra.");
        add("portal","portal,nether portal,obsidian frame,light portal","A Nether portal needs a vertical obsidian rectangle with an interior at least two by three, then fire inside it. Only the frame corners are optional.");
        // For where is the end portal room, the alias portal room scores 20 + 2*4 + 11 = 39 here
        // and in the stronghold topic, while end portal scores 38. This earlier topic wins the
        // tie.
        add("end portal","end portal,eyes of ender,portal room,stronghold portal","Stronghold portal frames need Eyes of Ender in every empty socket. Once all twelve face inward and are filled, the End portal activates permanently.");
        add("coordinates","coordinates,coords,direction,navigation,lost,find home","Record important XYZ coordinates. X runs east-west, Z north-south, Y elevation; the sun rises east, maps point north-up, and Nether travel compresses horizontal distance eightfold.");
        add("maps","map,cartography,locator map,explorer map,banner marker","Maps fill as terrain is explored and can be expanded at a cartography table. Banners can become Java map markers, and cartographer villagers sell structure maps.");

        add("plains","plains,sunflower plains,meadow","Plains are open, easy to navigate, and good for villages, horses, crops, and large builds, though the lack of natural cover makes nighttime lighting important.");
        add("forest","forest,flower forest,dark forest,birch forest","Forests provide abundant wood and animals. Dark forests can shelter hostile mobs beneath dense canopies even during daytime, while flower forests are excellent dye sources.");
        add("taiga","taiga,spruce forest,old growth taiga","Taigas provide spruce, sweet berries, foxes, wolves, and villages in suitable variants. Old-growth forms contain large trees, mossy cobblestone, and podzol.");
        add("desert","desert,badlands,mesa,sand","Deserts offer sand, temples, villages, fossils, and husks but little wood. Badlands expose terracotta and unusually visible gold ore; bring saplings and water when settling.");
        add("jungle","jungle,bamboo jungle,cocoa,panda","Jungles contain tall trees, bamboo, cocoa, melons, parrots, and sometimes temples. Dense foliage makes navigation difficult, so mark a trail.");
        add("swamp","swamp,mangrove swamp,slime,frog","Swamps provide clay, vines, frogs, blue orchids, and witch huts; slimes can spawn at night depending on moon phase. Mangrove swamps add mud and mangrove wood.");
        add("ocean","ocean,sea,underwater,coral,shipwreck","Ocean travel rewards boats, doors or potions for air, and Respiration. Shipwrecks, ruins, monuments, buried treasure, coral reefs, and ocean caves make coastlines productive.");
        add("mountains","mountain,peak,cliff,high altitude","Mountains expose coal, iron, and emeralds, and can contain goats and ancient cities far below. Powder snow is a hidden hazard; leather boots let you walk over it.");
        add("deep dark","deep dark,sculk,warden,ancient city","Deep dark exploration is about vibration control. Sneak, use wool to block vibrations, avoid triggering shriekers repeatedly, and treat a summoned Warden as an evacuation signal.");
        add("caves","cave,cavern,lush cave,dripstone cave,mineshaft","Caves expose ores quickly but create overlapping threats. Light behind you, block unsafe drops, carry water, and keep a recognizable route back rather than chasing every branch.");

        add("village","village,villager,raid,hero of the village","Villages offer beds, crops, workstations, trading, and iron golems. Light and wall the area, preserve enough beds, and avoid starting raids without preparation.");
        add("trading","trading,trade,villager profession,emerald discount","A villager claims a nearby workstation and locks its profession after trading. Leveling unlocks offers; curing can reduce prices, and supply-and-demand can raise repeatedly exploited prices.");
        add("stronghold","stronghold,eye of ender,portal room","Eyes of Ender point toward a stronghold and sometimes break when thrown. Triangulate from separated positions, dig down with a staircase, and search corridors for the portal room.");
        add("fortress","nether fortress,fortress,blaze spawner,wither skeleton","Nether fortresses provide blaze rods and Nether wart. Fire resistance helps against blazes, and three wither skeleton skulls plus soul sand can summon the Wither.");
        add("bastion","bastion,bastion remnant,piglin brute,treasure room","Bastions contain excellent loot and piglin bartering resources but piglin brutes attack regardless of gold armor. Use blocks, cover, and careful routes rather than charging in.");
        add("monument","ocean monument,guardian,elder guardian,prismarine","Ocean monuments contain guardians, elder guardians, sponges, and gold. Water breathing, night vision, milk, doors, and strong underwater enchantments simplify the assault.");
        add("mansion","woodland mansion,evoker,vindicator,totem","Woodland mansions contain illagers and hidden rooms. Evokers drop Totems of Undying; mark cleared areas because the layout is large and repetitive.");
        add("trial chamber","trial chamber,trial spawner,vault,breeze,trial key","Trial chambers are combat structures built around reusable trial spawners and keyed vault rewards. Bring crowd control, food, shields, and awareness of Breeze knockback.");
        add("end city","end city,end ship,elytra,shulker","End cities offer shulker shells and valuable gear. Ships may hold Elytra; Slow Falling and ender pearls reduce the danger of levitation and void-adjacent travel.");

        add("creeper","creeper,explosion,hiss","Creepers silently approach and detonate. Use distance, knockback, cats, shields, or a bow; good lighting reduces spawns but cannot remove creepers already present.");
        add("zombie","zombie,drowned,husk,zombie villager","Zombies are straightforward alone but dangerous in groups. Drowned may carry tridents, husks inflict hunger, and zombie villagers can be cured with Weakness and a golden apple.");
        add("skeleton","skeleton,stray,bogged,arrow","Skeletons control open sightlines. Advance with a shield or cover, strafe at range, and force them into close quarters where their bow is less effective.");
        add("spider","spider,cave spider,cobweb","Spiders climb walls and become neutral in bright conditions unless already aggressive. Cave spider poison is dangerous but nonlethal by itself; milk removes the effect.");
        add("enderman","enderman,ender pearl,eye contact","Endermen become hostile after eye contact or attacks. Water and two-block ceilings provide safety; Looting improves pearl collection.");
        add("witch","witch,potions,poison witch","Witches drink defensive potions and throw harmful ones. Burst damage prevents prolonged healing; milk clears poison, though drinking it briefly occupies you.");
        add("slime","slime,slimeball,slime chunk,magma cube","Slimes spawn in specific underground chunks and in swamps under suitable moonlight. Magma cubes are the Nether counterpart and resist fire.");
        add("piglin","piglin,piglin brute,bartering,gold armor","Adult piglins barter when given gold ingots. Gold armor prevents ordinary hostility, but opening containers or mining gold angers them, and brutes always attack.");
        add("blaze","blaze,blaze rod,blaze powder","Blazes fly and launch volleys of fireballs. Fire resistance neutralizes most of their threat; snowballs deal special damage, and Looting helps gather rods.");
        add("guardian","guardian,elder guardian,mining fatigue","Guardians use a charged beam that breaks when line of sight is interrupted. Elder guardians inflict Mining Fatigue; milk clears it but also clears useful potion effects.");
        add("warden","warden,darkness,sonic boom,sculk shrieker","The Warden tracks vibration and scent, has enormous health, and can use a shield-piercing sonic boom. Distract it, sneak away, and do not treat it as a normal boss fight.");
        add("dragon","ender dragon,dragon,end crystals,dragon breath","Destroy healing crystals first, shooting exposed ones and approaching caged ones carefully. Damage the dragon during flight with arrows and at the exit portal when it perches; avoid breath clouds.");
        add("wither","wither,wither boss,wither skull,nether star","The Wither is summoned with four soul-sand or soul-soil blocks and three wither skeleton skulls. Fight in a controlled area with strong gear, healing, milk, and an exit plan; it drops a Nether star.");

        add("farming","farm,crops,farmland,wheat,carrot,potato,beetroot","Farmland hydrates within four horizontal blocks of water. Crops need light and time; harvest mature plants, replant immediately, and protect the plot from trampling.");
        // cow, pig and the other three-letter aliases fall below the five-character floor of the
        // typo tier, so a plural such as cows does not reach them.
        add("animals","animals,breed,breeding,feed,cow,sheep,pig,chicken,rabbit","Two adult animals fed their preferred item enter love mode. Cows and sheep eat wheat, pigs and rabbits accept carrots, and chickens accept seeds; babies need time before breeding.");
        add("bees","bee,bees,hive,honey,honeycomb","Campfire smoke beneath a hive allows safe harvesting. Bottles collect honey and shears collect honeycomb; flowers breed bees, and Silk Touch moves occupied nests safely.");
        add("horses","horse,donkey,mule,saddle,horse armor","Repeatedly mount an untamed horse until hearts appear, then equip a saddle. Donkeys and mules can carry chests; horse speed, health, and jump strength vary individually.");
        add("wolves","wolf,dog,tame wolves,bones","Bones tame wolves, meat heals and breeds them, and dyed collars identify individuals. Sitting keeps them in place; standing wolves defend their owner but require protection around hazards.");
        add("cats","cat,ocelot,tame cat,creeper repellent","Cats are tamed with raw cod or salmon while approached slowly. Creepers and phantoms avoid them, and sleeping near a standing cat may produce morning gifts.");

        add("lighting","light,lighting,torch,lantern,spawn proof,mob spawning","Hostile Overworld mobs generally need very low block light to spawn. Torches are cheap, lanterns are decorative, slabs and carpets can prevent spawning, and hidden dark ledges deserve attention.");
        add("sleep","sleep,bed,night,phantom,spawn point","Sleeping sets an Overworld respawn point and skips night when enough players sleep. Beds explode in the Nether and End; avoiding sleep for several nights can attract phantoms.");
        add("death","death,died,items despawn,respawn,keep inventory","Dropped items normally remain for about five minutes while their chunks are loaded. Record the coordinates, return prepared, and avoid creating a chain of poorly equipped recovery deaths.");
        add("difficulty","difficulty,peaceful,easy,normal,hard,hardcore","Difficulty changes hostile damage and several mechanics. Hard mode makes survival more punishing and allows zombies to break wooden doors; Hardcore also locks difficulty and makes death final for that world.");
        add("multiplayer","multiplayer,server,team,pvp,other players","Good multiplayer play needs clear ownership, shared storage rules, coordinates, and task division. Avoid altering another player's build or resources without agreement.");
        // op is only two characters, below the typo tier's floor, so it matches only as a whole
        // word: can you op me scores 20 + 4 + 2 = 26.
        add("commands","command,operator,op,cheat,gamerule","Server commands can change state far beyond ordinary survival. I only use the validated actions exposed by this plugin and never execute arbitrary server commands from conversation.");
        add("paper","paper server,plugin,spigot,bukkit,tps,lag","Paper is a performance-focused Minecraft server implementation with a plugin API. High entity counts, chunk generation, and heavy synchronous scans can hurt TPS, so automation should stay bounded.");

        add("beacon","beacon,beacon pyramid,haste beacon,beacon beam","A beacon needs an unobstructed beam and a mineral-block pyramid. Larger pyramids unlock more effects; Haste is especially useful for large excavation projects.");
        add("conduit","conduit,conduit power,heart of the sea,nautilus shell","A conduit is crafted from a Heart of the Sea and nautilus shells. A complete prismarine-family frame grants strong underwater benefits and attacks nearby hostile aquatic mobs.");
        add("elytra","elytra,gliding,flight,firework flight","Elytra turn falling into controlled gliding. Firework rockets extend flight, Unbreaking and Mending preserve the wings, and a safe landing route matters more than raw speed.");
        add("trident","trident,loyalty,riptide,channeling,impaling","Tridents are versatile ranged and melee weapons. Loyalty returns a thrown trident, Riptide launches the user in water or rain, and Channeling calls lightning during thunderstorms.");
        add("crossbow","crossbow,multishot,piercing,quick charge","Crossbows hold a loaded shot and support Quick Charge, Piercing, or Multishot. They are useful for prepared opening volleys, though bows are often smoother for sustained fire.");
        add("mace","mace,smash attack,breeze rod,heavy core","The mace rewards controlled falling attacks: more safe fall distance can mean more impact. Plan the landing, avoid the void, and do not trade survivability for a risky hit.");
        // fish is too short for typo matching, but fishing is not, so the word fishin earns the
        // flat 8 through fishing.
        add("fishing","fish,fishing,fishing rod,go fishing,catch fish","Fishing provides food and occasional useful items. Cast into open water, watch the bobber, reel when it dips, and keep a safe lit bank or boat position.");
        add("boats","boat,chest boat,row boat,water travel","Boats are fast water transport and chest boats add mobile storage. Carry a spare, watch for ice-speed hazards, and secure boats where currents or mobs cannot displace them.");
        add("minecarts","minecart,rails,railway,powered rails,detector rail","Minecarts provide repeatable transport. Powered rails accelerate carts, detector rails sense them, and careful lighting and barriers keep a railway usable through hostile terrain.");
        add("tnt","tnt,explosives,blast mining,gunpowder explosive","TNT changes many blocks at once and can destroy drops or builds. Use it only with clearance, a retreat route, and explicit permission near multiplayer structures.");
        add("respawn anchor","respawn anchor,respawn in nether,charged anchor,glowstone anchor","Respawn anchors set Nether respawn points after being charged with glowstone. They explode outside the Nether, so dimension awareness is essential.");
        add("lodestone","lodestone,lodestone compass,nether compass,dimension compass","Using a compass on a lodestone binds it to that position and dimension. It is useful for Nether bases and remote landmarks where an ordinary compass is misleading.");
        add("bundles","bundle,bundles,mixed inventory,small item storage","Bundles consolidate partial stacks of different items into one slot. They help exploration inventory, but frequently used tools and emergency supplies should remain immediately accessible.");
        add("archaeology","archaeology,suspicious sand,suspicious gravel,brush,pottery sherd","Brush suspicious sand or gravel carefully instead of mining it normally. The fragile block can reveal pottery sherds and other finds, and unsupported suspicious blocks may be lost.");
        add("smithing","smithing table,armor trim,trim template,netherite upgrade","Smithing tables apply armor trims and Netherite upgrades. Templates are consumed, so duplicate valuable templates before committing them when possible.");
        add("grindstone","grindstone,remove enchantments,disenchant,repair without anvil","Grindstones combine durability and remove most non-curse enchantments while returning some experience. They are useful when an item has poor enchantments and an anvil is unnecessary.");

        add("brewing ingredients","brewing ingredients,fermented spider eye,ghast tear,magma cream,pufferfish potion","Potion ingredients determine effects: Nether wart usually creates the base, while ingredients such as blaze powder, magma cream, ghast tears, sugar, and pufferfish define results.");
        add("totem","totem,totem of undying,evoker drop,cheat death","A Totem of Undying must be held when fatal damage occurs. It prevents that death and grants recovery effects, but it is consumed and should not replace ordinary caution.");
        add("fire resistance","fire resistance,lava protection,fire potion,nether safety","Fire Resistance prevents fire and lava damage for its duration. Keep track of the timer, carry blocks or pearls for escape, and never assume a nearly expired effect will cover a long crossing.");
        add("water bucket","water bucket,bucket clutch,extinguish fire,water elevator","Water buckets extinguish fire, create safe descents, move entities, and can soften many falls in dimensions where water works. Placement timing and a valid surface still matter.");
        add("lava","lava,lava lake,lava pool,burning in lava","Lava spreads, burns items, and hides uneven terrain. Block or bridge around it, keep an exit route, and use Fire Resistance when exposure cannot be avoided.");
        add("powder snow","powder snow,freezing,leather boots,snow trap","Powder snow can look like ordinary snow while entities sink and freeze in it. Leather boots allow safe walking on top, and a bucket can collect the block.");
        add("fall safety","fall damage,falling,cliff safety,safe descent","Reduce fall risk with stairs, water, ladders, scaffolding, vines, boats, or carefully staged platforms. Never rely on a clutch when a planned route is available.");
        add("raids","raid,village raid,bad omen,raid waves","Village raids arrive in waves and threaten villagers from several directions. Prepare walls, lighting, food, ranged weapons, and safe villager cover before triggering one.");
        add("patrols","illager patrol,patrol captain,ominous banner,pillager patrol","Illager patrols can appear away from outposts. Use cover against crossbows, avoid involving unprotected villagers, and understand the consequences of defeating a banner captain.");
        add("mob farms","mob farm,monster farm,spawner farm,xp grinder","Mob farms depend on controlled spawn spaces, player distance, lighting, and collection systems. Poorly bounded designs can increase entity load, so server performance is part of the design.");
        add("iron farms","iron farm,golem farm,villager iron farm,iron production","Iron farms rely on villagers and valid golem-spawning conditions. Protect the villagers, keep the collection area bounded, and verify the design against the server version before scaling it.");
        // An exact question of breed villagers scores 100 + 15 = 115 here, while the animals topic
        // gets only the phrase score 20 + 4 + 5 = 29 for breed.
        add("villager breeding","villager breeding,breed villagers,villager beds,villager food","Villagers need enough valid beds and willingness supported by food to breed. Protect the nursery, preserve work areas, and avoid overcrowding paths and doors.");
        add("frogs","frog,frogs,froglight,tadpole","Frogs grow from tadpoles, and their variant depends on the climate where the tadpole matures. Frogs can produce different froglights by eating small magma cubes.");
        add("axolotls","axolotl,axolotls,bucket of axolotl,aquatic helper","Axolotls can be carried in water buckets and help fight several aquatic mobs. They need water safety and should not be abandoned on dry land.");
        add("camels","camel,camels,camel saddle,dash mount","Camels are tall two-seat mounts with a forward dash. Their height can keep riders out of reach of some melee mobs, though ranged threats and terrain still matter.");
        add("allays","allay,allays,item collection,note block helper","Allays collect dropped items matching the item they hold. They do not mine blocks or open storage, so a safe collection and note-block setup makes them more reliable.");
        add("goats","goat,goats,goat horn,ramming goat","Goats jump well and may ram nearby creatures. Keep cliff edges in mind, and collect goat horns through the appropriate ramming interaction rather than treating goats like ordinary livestock.");
        add("turtles","turtle,turtles,scute,turtle egg,seagrass","Turtles breed with seagrass and return to their home beach to lay eggs. Protect eggs from trampling and hostile mobs; growing babies eventually provide scutes.");
        add("dolphins","dolphin,dolphins,dolphin grace,buried treasure guide","Dolphins boost nearby swimmers and may lead players toward ocean loot when fed fish. They need access to both water and air and can be harmed by careless enclosures.");
        add("foxes","fox,foxes,sweet berries,trusting fox","Foxes sleep by day, carry items, and breed with sweet berries or glow berries. Bred foxes trust the breeder but still need protection from hazards and hostile mobs.");
        add("parrots","parrot,parrots,tame parrot,mob imitation","Parrots tame with seeds, perch on shoulders, and imitate nearby hostile sounds. Cookies poison parrots, so use ordinary seeds and keep them away from dangerous travel.");
        add("scaffolding","scaffolding,bamboo scaffold,temporary stairs,building access","Scaffolding creates fast temporary vertical access and can be removed from the base to clear a tower. Respect its horizontal support limit and avoid standing over dangerous drops.");
    }

    /**
     * Splits the comma-separated alias string and trims each piece, so spaces after commas are
     * harmless. The resulting list comes from Stream.toList and is unmodifiable. Duplicate ids or
     * aliases are not rejected.
     */
    private void add(String id, String aliases, String response) {
        topics.add(new Topic(id, Arrays.stream(aliases.split(",")).map(String::trim).toList(), response));
    }

    /**
     * Returns the response of the best-scoring topic, or null when no alias matches at all. A null
     * input fails in normalize before any scoring takes place. A blank or punctuation-only
     * question normalizes to an empty text that matches nothing, which also yields null. Each call
     * scans every alias of every topic.
     */
    public Answer answer(String input) {
        // Normalizing once here lets every alias test below run on lowercase, single-spaced text.
        // Both words and containsPhrase rely on that spacing.
        String text = normalize(input);
        // Because bestScore starts at 0, a topic is recorded only when it scores above zero, so
        // best stays null if no alias hits.
        Topic best = null; int bestScore = 0;
        for (Topic topic : topics) {
            // A topic's score is the maximum over its aliases, not a sum, so several weak hits
            // never outrank one stronger hit from another topic.
            int score = 0;
            // Each alias lands in at most one tier, because the else chain tests for an exact
            // match first, then a phrase, then a typo.
            for (String alias : topic.aliases()) {
                // An exact match scores 100 plus the alias length. A whole-word phrase hit scores
                // 20, plus 4 per word, plus the length; with this table's short aliases that stays
                // far below 100. A one-edit typo of any single word against an alias of at least
                // five characters gives a flat 8. Example: how do i find diamonds gives the alias
                // diamonds 20 + 4 + 8 = 36, and the 8-point typo hit of diamond against the word
                // diamonds does not lower that maximum.
                if (text.equals(alias)) score = Math.max(score, 100 + alias.length());
                else if (containsPhrase(text, alias)) score = Math.max(score, 20 + alias.split(" ").length * 4 + alias.length());
                else if (alias.length() >= 5 && words(text).stream().anyMatch(word -> editDistanceAtMostOne(word, alias))) score = Math.max(score, 8);
            }
            // The strict greater-than keeps the earlier topic on a tie, which is where the order
            // of add calls decides shared aliases.
            if (score > bestScore) { bestScore = score; best = topic; }
        }
        // Every nonzero score is at least 8, the typo value, so this returns an Answer whenever
        // any alias matched. The topic id is placed in Answer.topic.
        return best != null && bestScore >= 8 ? new Answer(best.id(), best.response()) : null;
    }

    /**
     * Compares ids exactly and case-sensitively, returning a new Answer for the first topic with
     * that id, or null when none matches. A null id matches nothing and also gives null.
     */
    public Answer byId(String id) { return topics.stream().filter(topic -> topic.id().equals(id)).findFirst().map(topic -> new Answer(topic.id(), topic.response())).orElse(null); }
    /**
     * Counts the topics, one for each add call in the constructor. The figure does not change
     * after construction.
     */
    public int topicCount() { return topics.size(); }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the default locale. It then
     * turns every character other than a to z, digits, apostrophe, space and hyphen into a space,
     * and finally collapses whitespace runs and trims. Example: Where's the NETHER portal?!
     * becomes where's the nether portal. Non-ASCII letters become spaces, and hyphenated words
     * stay joined, so nether-portal matches only an alias written with that hyphen.
     */
    private String normalize(String input) {
        return input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9' -]", " ").replaceAll("\\s+", " ").trim();
    }
    /**
     * Splitting on a single space is enough because normalize has already collapsed and trimmed
     * the whitespace. An empty text yields one empty word, and no alias of five or more characters
     * lies within one edit of it.
     */
    private List<String> words(String input) { return Arrays.asList(input.split(" ")); }
    /**
     * Padding both strings with spaces limits matches to whole words: pig is not found in piglin
     * trade, because the padded text never has a space on both sides of pig.
     */
    private boolean containsPhrase(String text, String phrase) { return (" " + text + " ").contains(" " + phrase + " "); }
    /**
     * Tests in one linear pass, without building a distance table, whether two strings differ by
     * at most one insertion, deletion or substitution. Example: creper against creeper matches c,
     * r and e. At p versus e it skips one character of the longer right string, then matches p, e
     * and r, and ends with one error, so it returns true.
     */
    private boolean editDistanceAtMostOne(String left, String right) {
        // A length gap above one already needs two edits, so it is rejected before the scan.
        if (Math.abs(left.length() - right.length()) > 1) return false;
        // i and j walk through left and right; errors counts the mismatches found inside the loop.
        int i = 0, j = 0, errors = 0;
        while (i < left.length() && j < right.length()) {
            if (left.charAt(i) == right.charAt(j)) { i++; j++; continue; }
            // A second mismatch proves that at least two edits are needed, so the scan stops
            // early.
            if (++errors > 1) return false;
            // When the lengths differ, the mismatch is treated as an extra character in the longer
            // string and only that index advances. When the lengths are equal, it is a
            // substitution and both indexes advance. Since the lengths differ by at most one, only
            // one kind of edit is ever needed.
            if (left.length() > right.length()) i++; else if (right.length() > left.length()) j++; else { i++; j++; }
        }
        // A character left over in either string after the loop counts as one more edit. For
        // example, diamonds against diamond matches seven characters and leaves one in left,
        // giving 0 + 1 <= 1, which is true. Equal strings return true with zero errors.
        return errors + (i < left.length() || j < right.length() ? 1 : 0) <= 1;
    }

    /**
     * Aliases arrive from add already trimmed and in their listed order. The record is private, so
     * callers see only the id and the response, through Answer.
     */
    private record Topic(String id, List<String> aliases, String response) {}
    /**
     * Result of answer and byId. topic holds the matched topic's id, not the alias that matched or
     * the question text.
     */
    public record Answer(String topic, String response) {}
}
