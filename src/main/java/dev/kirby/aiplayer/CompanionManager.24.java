package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }

    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }

    private enum GoalStage { NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE, OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION, STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE }

    private enum PrepAction { CLEAR, FILL }

    private record BuildStep(Block block, int attempts) {}
    private record SitePrepStep(Block block, PrepAction action, int attempts) {}
    private record DoorPlan(Block lower, BlockFace facing, Door.Hinge hinge) {}
    private final AIPlayerPlugin plugin;
    private final NamespacedKey botKey, visualKey;
    private final String id;
    private Zombie bot; private Mannequin mannequin; private Mode mode = Mode.FOLLOW;
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>(); private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>(); private final List<DoorPlan> plannedBuildDoors = new ArrayList<>(); private final Set<Material> unavailableBuildMaterials = EnumSet.noneOf(Material.class);
    private Material buildMaterial; private String buildDesign = ""; private int buildPlaced, buildWidth, buildLength, buildHeight, buildBaseY, buildAccessSteps, buildResupplyEmptyScans;
    private Location activeBuildShelter; private UUID activeResidenceId;
    private final Map<String, Location> buildWorkPositions = new HashMap<>(); private final List<Location> buildAccessLandings = new ArrayList<>();
    private UUID huntTargetId; private int huntRemaining; private long nextHuntScanTick;
    private boolean resumeSurviveAfterHunt;
    private final Deque<Block> roadQueue = new ArrayDeque<>(); private int roadChanged;
    private int hostileKills, animalKills, deaths;
    private boolean respawnPending;
    private long respawnEligibleTick;
    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String lastPlanReason = "No long-term plan is active.";
    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();
    private UUID inventoryViewerId;

    private final class CompanionInventoryHolder implements InventoryHolder {
        private final String companionId = CompanionManager.this.id; private final UUID viewerId; private final List<ItemStack> overflow=new ArrayList<>(); private Inventory view;
        private CompanionInventoryHolder(UUID viewerId){this.viewerId=viewerId;}
        @Override public Inventory getInventory(){return view;}
    }

    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true) public void onCombust(EntityCombustEvent e){ if(!isBot(e.getEntity())&&!isVisual(e.getEntity())) return; e.setCancelled(true); e.getEntity().setFireTicks(0); e.getEntity().setVisualFire(false);}    
    @EventHandler(priority=EventPriority.HIGHEST) public void onDeath(EntityDeathEvent e){ Entity killer=e.getDamageSource().getCausingEntity(); if(!isBot(e.getEntity())&&isBot(killer)){ if(e.getEntity() instanceof Enemy)hostileKills++; else if(e.getEntity() instanceof Animals)animalKills++; if(e.getEntity().getType()==EntityType.ENDER_DRAGON&&longTermGoal==LongTermGoal.BEAT_GAME){goalState=GoalState.COMPLETE;goalStage=GoalStage.COMPLETE;taskStack.clear();lastPlanReason="Verified the Ender Dragon's defeat by this companion.";speakAction("We did it—the Ender Dragon is defeated. Minecraft completion goal verified.");} save(); }
        if(mode==Mode.HUNT&&huntTargetId!=null&&huntTargetId.equals(e.getEntity().getUniqueId())){huntTargetId=null; if(isBot(killer)) huntRemaining=Math.max(0,huntRemaining-1); save(); if(bot!=null&&bot.isValid()) bot.setTarget(null); if(huntRemaining<=0) Bukkit.getScheduler().runTaskLater(plugin,()->{if(mode==Mode.HUNT&&huntRemaining<=0){boolean resumeSurvival=resumeSurviveAfterHunt;setMode(resumeSurvival?Mode.SURVIVE:Mode.FOLLOW);speak("The hunt is complete. I gathered what I could, left enough animals to breed, and "+(resumeSurvival?"returned to my survival plan.":"returned."));}},30L); else nextHuntScanTick=Bukkit.getCurrentTick()+20;}
        if(!isBot(e.getEntity())) return; deaths++; e.getDrops().clear(); e.setDroppedExp(0); bot=null; if(mannequin!=null&&mannequin.isValid())mannequin.remove(); mannequin=null;
        if(mode==Mode.HUNGER_GAMES){respawnPending=false;Entity causing=e.getDamageSource().getCausingEntity();String killerName="";if(causing instanceof Player playerKiller)killerName=playerKiller.getName();else if(plugin.companions()!=null){CompanionManager killerCompanion=plugin.companions().findByEntity(causing);if(killerCompanion!=null)killerName=killerCompanion.name();}String finalKillerName=killerName;Bukkit.getScheduler().runTask(plugin,()->plugin.companions().hungerGamesEliminated(this,finalKillerName));return;}
        long delay=Math.max(20L,plugin.getConfig().getLong("companion.respawn-delay-ticks",100L)); respawnPending=true; respawnEligibleTick=Bukkit.getCurrentTick()+delay; save(); Bukkit.getScheduler().runTaskLater(plugin,this::attemptPendingRespawn,delay);}
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true) public void onInteract(PlayerInteractEntityEvent e){ if(!isBot(e.getRightClicked())&&!isVisual(e.getRightClicked())) return; e.setCancelled(true); openInventory(e.getPlayer());}
    @EventHandler public void onInventoryClose(InventoryCloseEvent e){ if(!(e.getInventory().getHolder() instanceof CompanionInventoryHolder holder)||!id.equals(holder.companionId)||!holder.viewerId.equals(e.getPlayer().getUniqueId())) return; if(inventoryViewerId!=null&&inventoryViewerId.equals(holder.viewerId)) inventoryViewerId=null; syncInventory(holder); }
    @EventHandler(priority=EventPriority.MONITOR) public void onEntitiesLoad(EntitiesLoadEvent e){ boolean adoptedController=false; for(Entity entity:e.getEntities()){ if(isBot(entity)&&entity instanceof Zombie loaded){ if(bot!=null&&bot.isValid()){ if(!bot.getUniqueId().equals(loaded.getUniqueId())) loaded.remove(); } else { bot=loaded; respawnPending=false; configure(bot); adoptedController=true; } } if(isVisual(entity)&&entity instanceof Mannequin loaded){ if(mannequin!=null&&mannequin.isValid()){ if(!mannequin.getUniqueId().equals(loaded.getUniqueId())) loaded.remove(); } else { mannequin=loaded; configureMannequin(mannequin); } } } if(adoptedController) Bukkit.getScheduler().runTask(plugin,()->{ if(bot==null||!bot.isValid()) return; if(mannequin==null||!mannequin.isValid()) mannequin=spawnMannequin(bot.getLocation()); syncEquippedArmor(); save(); }); }
    private boolean isBot(Entity e){return e!=null&&e.getPersistentDataContainer().has(botKey);}private boolean isVisual(Entity e){return e!=null&&e.getPersistentDataContainer().has(visualKey);}    private boolean loadBuildState(YamlConfiguration data){
        World world=Bukkit.getWorld(data.getString("task.build-world","")); Material material=Material.matchMaterial(data.getString("task.build-material","")); String design=data.getString("task.build-design","");
        if(world==null||material==null||!safeBuildingMaterial(material)||!BUILD_DESIGNS.contains(design)) return false;
        int limit=Math.min(4096,Math.max(128,plugin.getConfig().getInt("actions.maximum-build-blocks",768)+256));
        buildQueue.clear();
        sitePreparationQueue.clear();
        plannedBuildDoors.clear();
        // each entry is "x,y,z,attempts"
        for(String serialized:data.getStringList("task.build-queue")){
            if(buildQueue.size()>=limit) break;
            String[] parts=serialized.split(",",-1);
            if(parts.length!=4) continue;
            try{
                int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                int attempts=Math.max(0,Math.min(6,Integer.parseInt(parts[3])));
                if(!validBlockCoordinates(world,x,y,z)) continue;
                buildQueue.addLast(new BuildStep(world.getBlockAt(x,y,z),attempts));
            }catch(NumberFormatException ignored){}
        }
        if(buildQueue.isEmpty()) return false;
        int prepLimit=Math.min(4096,limit*2);
        // each entry is "x,y,z,action,attempts"
        for(String serialized:data.getStringList("task.build-site-preparation")){
            if(sitePreparationQueue.size()>=prepLimit) break;
            String[] parts=serialized.split(",",-1);
            if(parts.length!=5) continue;
            try{
                int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                PrepAction action=PrepAction.valueOf(parts[3]);
                int attempts=Math.max(0,Math.min(6,Integer.parseInt(parts[4])));
                if(validBlockCoordinates(world,x,y,z)) sitePreparationQueue.addLast(new SitePrepStep(world.getBlockAt(x,y,z),action,attempts));
            }catch(IllegalArgumentException ignored){}
        }
        buildMaterial=material;buildDesign=design;buildPlaced=Math.max(0,data.getInt("task.build-placed"));
        buildWidth=Math.max(1,Math.min(17,data.getInt("task.build-width",5)));
        buildLength=Math.max(1,Math.min(24,data.getInt("task.build-length",7)));
        buildHeight=Math.max(1,Math.min(12,data.getInt("task.build-height",4)));
        buildBaseY=Math.max(world.getMinHeight(),Math.min(world.getMaxHeight()-1,data.getInt("task.build-base-y",buildQueue.peekFirst().block().getY())));
        buildAccessSteps=Math.max(0,Math.min(buildQueue.size(),data.getInt("task.build-access-steps")));
        buildWorkPositions.clear();
        // each entry is "key|x,y,z"
        for(String serialized:data.getStringList("task.build-work-positions")){
            String[] parts=serialized.split("\\|",-1);
            if(parts.length==4&&buildWorkPositions.size()<limit){
                try{
                    double x=Double.parseDouble(parts[1]),y=Double.parseDouble(parts[2]),z=Double.parseDouble(parts[3]);
                    if(validLocationCoordinates(world,x,y,z)) buildWorkPositions.put(parts[0],new Location(world,x,y,z));
                }catch(NumberFormatException ignored){}
            }
        }
        buildAccessLandings.clear();
        for(String serialized:data.getStringList("task.build-access-landings")){
            Location landing=parseSavedLocation(world,serialized);
            if(landing!=null&&buildAccessLandings.size()<64) buildAccessLandings.add(landing);
        }
        for(String serialized:data.getStringList("task.build-doors")){
            String[] parts=serialized.split(",",-1);
            if(parts.length==6&&plannedBuildDoors.size()<4){
                try{
                    int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                    if(!validBlockCoordinates(world,x,y,z)) continue;
                    plannedBuildDoors.add(new DoorPlan(world.getBlockAt(x,y,z),BlockFace.valueOf(parts[3]),Door.Hinge.valueOf(parts[4])));
                }catch(IllegalArgumentException ignored){}
            }
        }
        activeBuildShelter=parseSavedLocation(world,data.getString("task.build-shelter",""));
        String resident=data.getString("task.build-resident","");
        try{
            activeResidenceId=resident.isBlank()?null:UUID.fromString(resident);
        }catch(IllegalArgumentException ignored){
            activeResidenceId=null;
        }
        unavailableBuildMaterials.clear();
        for(String value:data.getStringList("task.build-unavailable-materials")){
            Material unavailable=Material.matchMaterial(value);
            if(unavailable!=null) unavailableBuildMaterials.add(unavailable);
        }
        buildResupplyEmptyScans=Math.max(0,Math.min(100,data.getInt("task.build-resupply-empty-scans")));
        return true;
    }
    private boolean loadRoadState(YamlConfiguration data){
        World world=Bukkit.getWorld(data.getString("task.road-world",""));
        if(world==null) return false;
        roadQueue.clear();
        int limit=Math.min(4096,Math.max(128,plugin.getConfig().getInt("actions.maximum-build-blocks",768)*3));
        for(String serialized:data.getStringList("task.road-queue")){
            if(roadQueue.size()>=limit) break;
            String[] parts=serialized.split(",",-1);
            if(parts.length!=3) continue;
            try{
                int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                if(validBlockCoordinates(world,x,y,z)) roadQueue.addLast(world.getBlockAt(x,y,z));
            }catch(NumberFormatException ignored){}
        }
        roadChanged=Math.max(0,data.getInt("task.road-changed"));
        return !roadQueue.isEmpty();
    }
    private void saveRoadState(YamlConfiguration data){World world=roadQueue.peekFirst().getWorld();data.set("task.road-world",world.getName());data.set("task.road-changed",roadChanged);data.set("task.road-queue",roadQueue.stream().filter(block->block.getWorld()==world).map(block->block.getX()+","+block.getY()+","+block.getZ()).toList());}
    private void saveBuildState(YamlConfiguration data){World world=buildQueue.peekFirst().block().getWorld();data.set("task.build-world",world.getName());data.set("task.build-material",buildMaterial.name());data.set("task.build-design",buildDesign);data.set("task.build-placed",buildPlaced);data.set("task.build-width",buildWidth);data.set("task.build-length",buildLength);data.set("task.build-height",buildHeight);data.set("task.build-base-y",buildBaseY);data.set("task.build-access-steps",buildAccessSteps);data.set("task.build-queue",buildQueue.stream().filter(step->step.block().getWorld()==world).map(step->step.block().getX()+","+step.block().getY()+","+step.block().getZ()+","+step.attempts()).toList());data.set("task.build-site-preparation",sitePreparationQueue.stream().filter(step->step.block().getWorld()==world).map(step->step.block().getX()+","+step.block().getY()+","+step.block().getZ()+","+step.action().name()+","+step.attempts()).toList());data.set("task.build-unavailable-materials",unavailableBuildMaterials.stream().map(Enum::name).toList());data.set("task.build-resupply-empty-scans",buildResupplyEmptyScans);data.set("task.build-work-positions",buildWorkPositions.entrySet().stream().filter(entry->entry.getValue().getWorld()==world).map(entry->entry.getKey()+"|"+serializeLocation(entry.getValue())).toList());data.set("task.build-access-landings",buildAccessLandings.stream().filter(location->location.getWorld()==world).map(this::serializeLocation).toList());data.set("task.build-doors",plannedBuildDoors.stream().filter(plan->plan.lower().getWorld()==world).map(plan->plan.lower().getX()+","+plan.lower().getY()+","+plan.lower().getZ()+","+plan.facing().name()+","+plan.hinge().name()+",door").toList());if(activeBuildShelter!=null&&activeBuildShelter.getWorld()==world)data.set("task.build-shelter",serializeLocation(activeBuildShelter));if(activeResidenceId!=null)data.set("task.build-resident",activeResidenceId.toString());}
    private String serializeLocation(Location location){return location.getX()+","+location.getY()+","+location.getZ();}
    private Location parseSavedLocation(World world,String serialized){if(world==null||serialized==null||serialized.isBlank())return null;String[] parts=serialized.split(",",-1);if(parts.length!=3)return null;try{double x=Double.parseDouble(parts[0]),y=Double.parseDouble(parts[1]),z=Double.parseDouble(parts[2]);return validLocationCoordinates(world,x,y,z)?new Location(world,x,y,z):null;}catch(NumberFormatException ignored){return null;}}    private boolean validBlockCoordinates(World world,int x,int y,int z){return world!=null&&Math.abs((long)x)<=29_999_984L&&Math.abs((long)z)<=29_999_984L&&y>=world.getMinHeight()&&y<world.getMaxHeight();}
    private boolean validLocationCoordinates(World world,double x,double y,double z){return world!=null&&Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)&&Math.abs(x)<=29_999_984.0&&Math.abs(z)<=29_999_984.0&&y>=world.getMinHeight()-64.0&&y<=world.getMaxHeight()+64.0;}
}
