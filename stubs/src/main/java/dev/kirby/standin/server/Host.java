// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.server;

import dev.kirby.standin.entity.StandinEntity;
import dev.kirby.standin.entity.StandinPlayer;
import dev.kirby.standin.world.StandinWorld;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The example host: a server with world "world", one op player "Steve", the plugin jar, and commands read from standard input. */
public final class Host {
    private Host() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Host <plugin.jar> [server-folder]");
            System.exit(2);
        }
        StandinServer server = StandinServer.start(new File(args.length > 1 ? args[1] : "server"));
        logToServer(server);
        StandinPlayer player = server.join("Steve", true);
        server.loadPlugin(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            server.print("> " + line);
            if (line.equals("quit")) break;
            try {
                if (!run(server, player, line)) server.tick(1);
            } catch (RuntimeException error) {
                server.print("[host] " + line + ": " + error);
            }
        }
        server.disablePlugins();
        System.exit(0);
    }

    /** One input line; returns true when it advanced the ticks itself. */
    private static boolean run(StandinServer server, StandinPlayer player, String line) {
        // Unlike a Paper console, which runs every line as a console command, a slash line here
        // runs as Steve. A line that matches no host word becomes Steve's chat.
        if (line.startsWith("/")) {
            server.dispatchCommand(player, line.substring(1));
            return false;
        }
        String[] w = line.split(" +");
        StandinWorld world = (StandinWorld) player.getWorld();
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "tick" -> {
                if (w.length != 2) break;
                server.tick(Integer.parseInt(w[1]));
                return true;
            }
            case "summon" -> {
                if (w.length != 5) break;
                Location at = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
                if (type == EntityType.ZOMBIE) world.spawn(at, Zombie.class);
                else world.addEntity(StandinEntity.createAnimal(world, at, type));
                server.print("[host] summoned " + type + " at " + w[2] + " " + w[3] + " " + w[4]);
                return false;
            }
            case "setblock" -> {
                if (w.length != 5 && w.length != 6) break;
                Material material = material(w[4]);
                Block block = world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                block.setType(material);
                if (w.length == 6) {
                    if (!(block.getBlockData() instanceof Ageable crop)) throw new IllegalArgumentException(material + " has no age");
                    crop.setAge(Integer.parseInt(w[5]));
                    block.setBlockData(crop);
                }
                server.print("[host] set " + w[1] + " " + w[2] + " " + w[3] + " to " + material + (w.length == 6 ? " age " + w[5] : ""));
                return false;
            }
            case "take" -> {
                if (w.length != 3) break;
                Material material = material(w[1]);
                Inventory top = player.getOpenInventory().getTopInventory();
                if (top == player.getInventory()) throw new IllegalStateException("no inventory is open");
                int wanted = Integer.parseInt(w[2]), taken = 0;
                for (int slot = 0; slot < top.getSize() && taken < wanted; slot++) {
                    ItemStack item = top.getItem(slot);
                    if (item == null || item.getType() != material) continue;
                    ItemStack moved = item.clone();
                    moved.setAmount(Math.min(item.getAmount(), wanted - taken));
                    int moving = moved.getAmount();
                    int left = player.getInventory().addItem(moved).values().stream().mapToInt(ItemStack::getAmount).sum();
                    taken += moving - left;
                    item.setAmount(item.getAmount() - moving + left);
                    top.setItem(slot, item.getAmount() > 0 ? item : null);
                    if (left > 0) break;
                }
                server.print("[host] took " + taken + " " + material + " from the open inventory");
                return false;
            }
            case "close" -> {
                if (w.length != 1) break;
                player.closeInventory();
                return false;
            }
            case "give" -> {
                if (w.length != 3) break;
                Material material = material(w[1]);
                int amount = Integer.parseInt(w[2]);
                int left = player.getInventory().addItem(new ItemStack(material, amount)).values().stream().mapToInt(ItemStack::getAmount).sum();
                server.print("[host] gave " + (amount - left) + " " + material + " to " + player.getName());
                return false;
            }
            case "tp" -> {
                if (w.length != 4) break;
                player.teleport(new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
                server.print("[host] teleported " + player.getName() + " to " + w[1] + " " + w[2] + " " + w[3]);
                return false;
            }
            default -> { }
        }
        player.chat(line);
        return false;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    /** java.util.logging to the server's print: "[LEVEL] [logger] message", then the stack trace if any. */
    private static void logToServer(StandinServer server) {
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) rootLogger.removeHandler(handler);
        SimpleFormatter formatter = new SimpleFormatter();
        rootLogger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                StringBuilder text = new StringBuilder("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                server.print(text.toString());
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
    }
}
