package stan.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import stan.ParkourPro;
import stan.managers.ConfigManager;
import stan.managers.HologramManager;
import stan.managers.ParkourCreationWizard;
import stan.managers.ParkourManager;
import stan.managers.RecordsManager;
import stan.managers.TimerDisplayManager;
import stan.models.Checkpoint;
import stan.models.Parkour;
import stan.models.ParkourPlayer;
import stan.utils.ParkourItemUtil;
import stan.utils.SoundUtil;
import stan.utils.Utils;

public class PlayerListener implements Listener {

    private final ParkourPro plugin;

    // Debounce for pressure plates to prevent duplicate events
    // Key: Player UUID, Value: Last click time (in milliseconds)
    private final Map<UUID, Long> pressurePlateDebounce = new HashMap<>();
    private static final long DEBOUNCE_DELAY_MS = 200; // 200ms debounce
    
    // Separate debounce for wizard mode
    // A single click can fire more than one interact event, only one should be processed
    private final Map<UUID, Long> wizardDebounce = new HashMap<>();
    private static final long WIZARD_DEBOUNCE_DELAY_MS = 500; // 500ms

    // RATE LIMITING: Prevent spam when player is already in parkour
    // Key: Player UUID, Value: Last message time (in milliseconds)
    private final Map<UUID, Long> alreadyInParkourDebounce = new HashMap<>();
    private static final long ALREADY_IN_PARKOUR_DEBOUNCE_MS = 10000; // 10 seconds

    public PlayerListener(ParkourPro plugin) {
        this.plugin = plugin;

    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Create ParkourPlayer if needed; a finish restore the player quit before is applied now
        ParkourPlayer joined = ParkourManager.getInstance().getPlayer(event.getPlayer().getUniqueId());
        if (!joined.isInParkour() && joined.hasSavedInventoryState()) joined.restoreInventoryState(event.getPlayer());
        // Re-sync holograms when a player joins, with a global cooldown
        long now = System.currentTimeMillis();
        // Only the first join in any 10-second window triggers a hologram re-scan. The timestamp
        // is stamped before the task runs, so a burst of joins schedules at most one recovery.
        if (now - lastHologramJoinRecovery > 10000) { // 10s global cooldown
            lastHologramJoinRecovery = now;
            // The 2-tick delay lets the join finish before holograms in loaded chunks are
            // re-scanned.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                HologramManager hm = HologramManager.getInstance();
                if (hm != null) hm.recoverLoadedHolograms();
            }, 2L);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        HologramManager hm = HologramManager.getInstance();
        if (hm != null) hm.handleChunkLoad(event.getChunk());
    }

    private long lastHologramJoinRecovery = 0L;

    // Ensures the ItemsAdder load-data listener is registered only once
    private boolean iaLoadListenerRegistered = false;

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        final String name = event.getPlugin().getName();
        if (!"ItemsAdder".equals(name)) return;
        // Reset cache every time ItemsAdder (re)enables so stale results are not reused
        Utils.resetItemsAdderCache();
        // The flag keeps ItemsAdder from being enabled again and registering a second load-data
        // handler. The cache reset above still runs on every enable.
        if (!iaLoadListenerRegistered) {
            iaLoadListenerRegistered = true;
            registerItemsAdderLoadDataListener(event.getPlugin());
        }
    }

    /**
     * Resets the ItemsAdder cache and registers the ItemsAdder load-data listener
     * if it has not been registered yet.
     */
    public void hookItemsAdder(Plugin iaPlugin) {
        // This shares the once-only flag with onPluginEnable, so calling both paths for the same
        // ItemsAdder instance registers only one handler.
        Utils.resetItemsAdderCache();
        if (!iaLoadListenerRegistered) {
            iaLoadListenerRegistered = true;
            registerItemsAdderLoadDataListener(iaPlugin);
        }
    }

    /**
     * Registers a listener for ItemsAdder's load-data event via reflection; if the event
     * class cannot be found, falls back to a single delayed hologram reload.
     */
    private void registerItemsAdderLoadDataListener(Plugin iaPlugin) {
        try {
            // The event class is loaded through ItemsAdder's own class loader so that this plugin
            // needs no compile-time dependency on it. Any failure, including linkage errors, falls
            // into the catch below.
            @SuppressWarnings("unchecked")
            Class<? extends Event> evClass = (Class<? extends Event>) Class.forName(
                "dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent",
                true,
                iaPlugin.getClass().getClassLoader()
            );

            plugin.getServer().getPluginManager().registerEvent(
                evClass,
                this,
                EventPriority.NORMAL,
                (listener, ev) -> {
                    // Bukkit's EventExecutor can be handed subclasses or unrelated events for the
                    // registered type, so the instance check guards the cast-free work.
                    if (evClass.isInstance(ev)) {
                        Utils.resetItemsAdderCache();
                        // Run hologram updates on the main thread
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            HologramManager.getInstance().reloadAllHolograms();
                            HologramManager.getInstance().startLeaderboardUpdateTask();
                        });
                    }
                },
                plugin
            );
        } catch (Throwable t) {
            // This fallback re-scans only once. If ItemsAdder loads its data later than 60 ticks,
            // holograms are not refreshed again by this listener.
            plugin.getLogger().info("[ParkourProLite] ItemsAdderLoadDataEvent not found, using delayed reload.");
            // One re-scan 60 ticks (3s) later as a delayed fallback.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Utils.resetItemsAdderCache();
                HologramManager.getInstance().reloadAllHolograms();
                HologramManager.getInstance().startLeaderboardUpdateTask();
            }, 60L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(event.getPlayer().getUniqueId());
        // Inventory is restored before reset(), because reset() clears the run state that
        // restoreInventoryState may depend on.
        if (parkourPlayer != null && parkourPlayer.isInParkour()) {
            // CRITICAL: Must restore inventory on disconnect
            parkourPlayer.restoreInventoryState(event.getPlayer());
            // Clear state
            parkourPlayer.reset();
        }
        // Remove boss bar when player quits
        TimerDisplayManager.getInstance().removeBossBar(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPressurePlate(PlayerInteractEvent event) {
        // Only handle physical interaction (pressure plate press)
        if (event.getAction() != Action.PHYSICAL) {
            return;
        }

        if (event.getClickedBlock() == null) {
            return;
        }

        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Debounce check to prevent duplicate events
        // Skip debouncing for wizard mode (handled separately)
        if (!ParkourCreationWizard.getInstance().isInWizard(playerUUID)) {
            Long lastTime = pressurePlateDebounce.get(playerUUID);
            if (lastTime != null) {
                long timeSinceLastClick = System.currentTimeMillis() - lastTime;
                if (timeSinceLastClick < DEBOUNCE_DELAY_MS) {
                    // Ignore this event - player is clicking too fast
                    return;
                }
            }
            // Update last click time
            pressurePlateDebounce.put(playerUUID, System.currentTimeMillis());
        }

        // Check if player is in wizard mode
        if (ParkourCreationWizard.getInstance().isInWizard(playerUUID)) {
            // Separate debounce for wizard to handle event duplication
            Long lastWizard = wizardDebounce.get(playerUUID);
            // Wizard presses share wizardDebounce with wizard item clicks in onParkourItemUse. A
            // plate press within 500 ms of an item click is therefore dropped too.
            if (lastWizard != null) {
                long timeSinceLastWizard = System.currentTimeMillis() - lastWizard;
                if (timeSinceLastWizard < WIZARD_DEBOUNCE_DELAY_MS) {
                    // Ignore this event - already processed this click
                    return;
                }
            }
            // Update last wizard click time
            wizardDebounce.put(playerUUID, System.currentTimeMillis());

            ParkourCreationWizard.WizardSession session = ParkourCreationWizard.getInstance().getSession(playerUUID);
            if (session != null) {
                // The event is cancelled before the step runs, so a wizard plate press never
                // activates the plate normally, whatever the step handler returns.
                event.setCancelled(true);

                int currentStep = session.step;

                if (currentStep == 1) {
                    // Step 1: Set start
                    if (ParkourCreationWizard.getInstance().setStart(player, block)) {
                        return;
                    }
                } else if (currentStep == 2) {
                    // Step 2: Set end
                    if (ParkourCreationWizard.getInstance().setEnd(player, block)) {
                        return;
                    }
                } else if (currentStep == 3) {
                    // Step 3: Add checkpoint
                    if (ParkourCreationWizard.getInstance().addCheckpoint(player, block)) {
                        return;
                    }
                }
            }
            // Wizard players never reach parkour start, end or checkpoint handling, even on a
            // plate that belongs to an existing parkour.
            return;
        }


        // Shift the plate's block location to the center, one block up, for comparison
        Location blockLoc = block.getLocation().add(0.5, 1, 0.5);

        // Check if it's a valid pressure plate type
        if (!isGoldPlate(block) && !isIronPlate(block)) {
            return;
        }

        // Parkours are scanned in the order getParkours returns them, and the first match wins. If
        // two parkours share a plate location, only the earliest is triggered.
        for (Parkour parkour : ParkourManager.getInstance().getParkours()) {
            if (!parkour.isValid()) continue;

            // Check Start (Gold Plate)
            if (isGoldPlate(block) && parkour.getStartLocation() != null && isSameLocation(blockLoc, parkour.getStartLocation())) {
                handleStart(player, parkour);
                return;
            }

            // Check End (Gold Plate)
            if (isGoldPlate(block) && parkour.getEndLocation() != null && isSameLocation(blockLoc, parkour.getEndLocation())) {
                handleEnd(player, parkour);
                return;
            }

            // Check Checkpoints (Iron Plate)
            if (isIronPlate(block)) {
                // Checkpoints are matched only on iron plates, so a checkpoint stored over a gold
                // plate can never trigger.
                for (Checkpoint checkpoint : parkour.getCheckpoints()) {
                    if (isSameLocation(blockLoc, checkpoint.getLocation())) {
                        handleCheckpoint(player, parkour, checkpoint);
                        return;
                    }
                }
            }
        }
    }

    /**
     * HIGHEST priority lets this handler cancel the vanilla use after other plugins have seen the
     * click.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onParkourItemUse(PlayerInteractEvent event) {
        // Pressure plates are handled in onPressurePlate
        if (event.getAction() == Action.PHYSICAL) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (ParkourCreationWizard.getInstance().isInWizard(player.getUniqueId())) {
            if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            // Ignore clicks with an empty hand
            if (item == null) return;

            // Debounce check for wizard items (Air + Block duplicate events)
            UUID wizUUID = player.getUniqueId();
            Long lastWiz = wizardDebounce.get(wizUUID);
            // Right-clicking a block can also fire a RIGHT_CLICK_AIR event. The second event
            // within 500 ms is cancelled as well, so the vanilla item use does not run.
            if (lastWiz != null && System.currentTimeMillis() - lastWiz < WIZARD_DEBOUNCE_DELAY_MS) {
                event.setCancelled(true);
                return;
            }
            wizardDebounce.put(wizUUID, System.currentTimeMillis());

            ParkourCreationWizard.WizardSession session = ParkourCreationWizard.getInstance().getSession(player.getUniqueId());
            if (session == null) return;

            // Wizard items are recognised by a substring of the display name together with the
            // material. Both must match, so a renamed item of another material is ignored.
            String itemName = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : null;
            if (itemName == null) return;

            if (itemName.contains("Confirm Step") && item.getType() == Material.STONE) {
                ParkourCreationWizard.getInstance().nextStep(player);
                event.setCancelled(true);
                return;
            }

            // Handle other wizard item actions
            if (itemName.contains("Add Checkpoint") && item.getType() == Material.IRON_INGOT) {
                player.sendMessage(ChatColor.YELLOW + "Click on an iron pressure plate to set a checkpoint.");
                event.setCancelled(true);
                return;
            }

            if (itemName.contains("Done") && item.getType() == Material.GOLD_ORE) {
                ParkourCreationWizard.getInstance().finishCheckpoints(player);
                event.setCancelled(true);
                return;
            }

            if (itemName.contains("Cancel") && item.getType() == Material.COAL_ORE) {
                ParkourCreationWizard.getInstance().cancelSession(player);
                player.sendMessage(ChatColor.RED + "Wizard cancelled.");
                event.setCancelled(true);
                return;
            }

            // Ignore other events
            return;
        }

        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
        if (parkourPlayer == null || !parkourPlayer.isInParkour()) return;

        ParkourItemUtil.ParkourItemType type = ParkourItemUtil.identify(event.getItem());
        if (type == null) return;
        // The item type must match the click type expected for it; otherwise the click passes
        // through untouched.
        if (!ParkourItemUtil.matchesClickType(type, event.getAction())) return;

        Parkour parkour = ParkourManager.getInstance().getParkour(parkourPlayer.getCurrentParkour());
        if (parkour == null) return;

        // Cancelling happens only after a recognised item, a matching click and an existing
        // parkour, so ordinary item use during a run is not blocked.
        event.setCancelled(true);

        switch (type) {
            case TELEPORT:
                if (parkourPlayer.getLastCheckpointLocation() == null) {
                    sendMessage(player, "parkour.no-checkpoint");
                } else {
                    player.teleport(parkourPlayer.getLastCheckpointLocation());
                    playSound(player, "teleport-back");
                    sendMessage(player, "parkour.checkpoint-teleport");
                }
                break;

            case RESET:
                // resetLoc = fixed admin location > parkour start location
                // Each player gets their own clone with their own current yaw/pitch
                Location rawResetLoc = parkour.getResetLocation() != null
                        ? parkour.getResetLocation()
                        : parkour.getStartLocation();
                // With neither a reset nor a start location, the player stays in place and the
                // timer is not restarted.
                if (rawResetLoc == null) {
                    sendMessage(player, "admin.reset-missing");
                    break;
                }
                // Always reset player to the very beginning of the parkour
                // Clear all checkpoint progress
                Location resetLoc = rawResetLoc.clone();
                resetLoc.setYaw(player.getLocation().getYaw());
                resetLoc.setPitch(player.getLocation().getPitch());
                // Setting the checkpoint to -1 means every checkpoint must be passed again, since
                // handleCheckpoint only advances on an order greater than the current one.
                parkourPlayer.setCurrentCheckpoint(-1);
                parkourPlayer.setLastCheckpointLocation(resetLoc);
                // Restart the timer
                parkourPlayer.setStartTime(System.currentTimeMillis());
                player.teleport(resetLoc);
                playSound(player, "reset");
                sendMessage(player, "parkour.reset");
                break;

            case CANCEL:
                boolean bedConfirmationEnabled = ConfigManager.getInstance().getConfig().getBoolean("bed-confirmation.enabled", true);
                long doubleClickTime = ConfigManager.getInstance().getConfig().getLong("bed-confirmation.double-click-time", 1000);

                if (bedConfirmationEnabled) {
                    long currentTime = System.currentTimeMillis();
                    long lastClick = parkourPlayer.getLastBedClickTime();

                    // The first click, or a click more than double-click-time ms after the last
                    // one (default 1000), only arms the confirmation. For example, clicks at t=0
                    // and t=800 leave; clicks at t=0 and t=1500 just re-arm.
                    if (lastClick == 0 || (currentTime - lastClick) > doubleClickTime) {
                        parkourPlayer.setLastBedClickTime(currentTime);
                        sendMessage(player, "parkour.bed-confirm");
                        return;
                    }

                    // The stamp is cleared so the next cancel attempt needs two clicks again.
                    parkourPlayer.setLastBedClickTime(0);
                }
                TimerDisplayManager.getInstance().removeBossBar(player.getUniqueId());

                // Leave through ParkourManager
                ParkourManager.getInstance().leaveParkour(player, false);
                sendMessage(player, "parkour.cancel");
                break;
        }
    }

    // Prevent placing parkour items as blocks
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Placing is cancelled at HIGH priority with ignoreCancelled, so a placement already
        // cancelled by another plugin is not inspected.
        ParkourItemUtil.ParkourItemType type = ParkourItemUtil.identify(event.getItemInHand());
        if (type != null) {
            event.setCancelled(true);
        }
    }

    private void handleStart(Player player, Parkour parkour) {
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        // A start plate pressed while already running either restarts the same parkour (when the
        // config allows it) or shows a rate-limited notice. It never switches the player to a
        // different parkour.
        if (parkourPlayer.isInParkour()) {
            // Check if this is the same start plate and restart-on-same-start is enabled
            if (ConfigManager.getInstance().isRestartOnSameStart() &&
                parkourPlayer.getCurrentParkour().equalsIgnoreCase(parkour.getName())) {
                // Restart timer on same parkour
                parkourPlayer.setStartTime(System.currentTimeMillis());
                parkourPlayer.setCurrentCheckpoint(-1); // Reset checkpoint progress
                // This assumes the start location is non-null, which holds because onPressurePlate
                // only calls handleStart after matching it.
                Location startLoc = parkour.getStartLocation().clone();
                startLoc.setYaw(player.getLocation().getYaw());
                startLoc.setPitch(player.getLocation().getPitch());
                parkourPlayer.setLastCheckpointLocation(startLoc); // Reset to start
                sendMessage(player, "parkour.timer-restarted");
                return;
            }
            long now = System.currentTimeMillis();
            Long lastMsg = alreadyInParkourDebounce.get(player.getUniqueId());
            // The already-in-parkour message is shown at most once per 10 s per player, because
            // the plate keeps firing while stood on.
            if (lastMsg == null || now - lastMsg >= ALREADY_IN_PARKOUR_DEBOUNCE_MS) {
                alreadyInParkourDebounce.put(player.getUniqueId(), now);
                sendMessage(player, "parkour.already-in-parkour");
            }
            return;
        }

        if (ConfigManager.getInstance().isLockingEnabled()) {
            String requiredPermission = parkour.getRequiredPermission();
            // A blank or whitespace-only permission is treated as no lock.
            if (requiredPermission != null && !requiredPermission.trim().isEmpty()
                    && !player.hasPermission(requiredPermission)) {
                sendMessage(player, "parkour.locked-permission");
                return;
            }

            String requiredCompletion = parkour.getRequiredCompletionParkour();
            if (requiredCompletion != null && !requiredCompletion.trim().isEmpty()) {
                // The completion lock is checked asynchronously. The parkour starts later on the
                // main thread, or not at all, and this method returns without starting.
                RecordsManager.getInstance()
                        .getRecord(player.getUniqueId(), requiredCompletion)
                        .thenAccept(record -> Bukkit.getScheduler().runTask(plugin, () -> {
                            // The player may have logged off while the record lookup was running.
                            if (!player.isOnline()) return;
                            // Re-check on the main thread: the player may have entered
                            // a parkour while the record lookup was running.
                            ParkourPlayer latestPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
                            if (latestPlayer != null && latestPlayer.isInParkour()) return;

                            // A null record means the required parkour was never completed.
                            if (record == null) {
                                sendMessage(player, "parkour.locked-completion",
                                        singletonMap("%required%", requiredCompletion));
                                return;
                            }
                            startParkour(player, parkour);
                        }));
                return;
            }
        }

        startParkour(player, parkour);
    }

    private void startParkour(Player player, Parkour parkour) {
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
        // Double-check not already in parkour
        if (parkourPlayer == null || parkourPlayer.isInParkour()) return;

        parkourPlayer.setCurrentParkour(parkour.getName());
        // Checkpoint orders start at 0, so -1 lets the first checkpoint (order 0) pass the strict
        // greater-than check in handleCheckpoint.
        parkourPlayer.setCurrentCheckpoint(-1); // Init at -1 to allow strict order check (index > -1)
        // Set checkpoint to parkour start with correct player yaw/pitch
        Location startLoc = parkour.getStartLocation().clone();
        startLoc.setYaw(player.getLocation().getYaw());
        startLoc.setPitch(player.getLocation().getPitch());
        parkourPlayer.setLastCheckpointLocation(startLoc);
        parkourPlayer.setStartTime(System.currentTimeMillis());
        // The last location is seeded here so the first move event's teleport check has a
        // baseline.
        parkourPlayer.setLastLocation(player.getLocation());

        // Save inventory before it gets changed
        parkourPlayer.saveInventoryState(player);

        // Disable flight when starting parkour
        // Flight is only turned off for players not in spectator mode
        parkourPlayer.setFlying(false);
        // Spectators keep flight, since turning it off would drop them through blocks.
        if (player.getGameMode() != GameMode.SPECTATOR) {
            player.setAllowFlight(false);
            player.setFlying(false);
        }

        // Only give items if enabled
        if (parkour.isRequiresParkourItems()) {
            // Defensive: Ensure ConfigManager is ready
            String invMode = ConfigManager.getInstance() != null ? ConfigManager.getInstance().getInventoryMode() : "full";
            // Clear inventory unless mode is 'slots'
            if (!"slots".equals(invMode)) {
                player.getInventory().clear();
                // Servers without an off-hand lack this method, so the linkage error is swallowed
                // there.
                try { player.getInventory().setItemInOffHand(null); } catch (NoSuchMethodError | NoClassDefFoundError ignored) {}
                // Clear armor
                player.getInventory().setArmorContents(new ItemStack[4]);
            }
            // Give the items after the clear and update the inventory view
            ParkourItemUtil.giveParkourItems(player);
            player.updateInventory();
        }

        sendMessage(player, "parkour.start", singletonMap("%parkour%", parkour.getName()));
        sendMessage(player, "parkour.start-help");
        playSound(player, "start");
    }

    private void handleCheckpoint(Player player, Parkour parkour, Checkpoint checkpoint) {
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!parkourPlayer.isInParkour() || !parkourPlayer.getCurrentParkour().equalsIgnoreCase(parkour.getName())) {
            return;
        }

        // Checkpoints may be taken in any order, but progress only moves forward. Stepping back
        // onto an earlier one does nothing, and skipping ahead jumps the stored index.
        if (checkpoint.getOrder() > parkourPlayer.getCurrentCheckpoint()) {
            parkourPlayer.setCurrentCheckpoint(checkpoint.getOrder());
            // Save checkpoint with correct player yaw/pitch
            Location cpLoc = checkpoint.getLocation().clone();
            cpLoc.setYaw(player.getLocation().getYaw());
            cpLoc.setPitch(player.getLocation().getPitch());
            parkourPlayer.setLastCheckpointLocation(cpLoc);
            // The message numbers checkpoints from 1 while orders are 0-based, so order 2 is shown
            // as checkpoint 3.
            sendMessage(player, "parkour.checkpoint", singletonMap("%checkpoint%", String.valueOf(checkpoint.getOrder() + 1)));
            playSound(player, "checkpoint");
        }
    }

    private void handleEnd(Player player, Parkour parkour) {
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!parkourPlayer.isInParkour()) return;
        if (!parkourPlayer.getCurrentParkour().equalsIgnoreCase(parkour.getName())) return;

        // Every checkpoint must have been reached
        int totalCheckpoints = parkour.getCheckpoints().size();
        // Completion is measured as the highest reached order plus one, not as a count of distinct
        // plates. Reaching order 4 of 5 directly counts as 5 done.
        int completedCheckpoints = parkourPlayer.getCurrentCheckpoint() + 1;

        if (totalCheckpoints > 0) {
            if (completedCheckpoints < totalCheckpoints) {
                sendMessage(player, "parkour.must-complete-checkpoints",
                        mapOf("%completed%", String.valueOf(completedCheckpoints), "%total%", String.valueOf(totalCheckpoints)));
                return;
            }
        }

        // The elapsed time is read before reset(), which clears the start time.
        long completionTime = parkourPlayer.getElapsedTime();
        String formattedTime = formatTime(completionTime);

        playSound(player, "finish");

        // Remove boss bar when player completes parkour
        TimerDisplayManager.getInstance().removeBossBar(player.getUniqueId());

        ParkourItemUtil.clearParkourItems(player);
        // The inventory restore is delayed while the run state is cleared at once, so plates
        // pressed meanwhile see the player as not in a parkour.
        parkourPlayer.restoreInventoryStateDelayed(player);
        parkourPlayer.reset();

        // Post-finish redirect (only if enabled for this parkour)
        if (parkour.isFinishRedirect() && parkour.getStartLocation() != null) {
            player.teleport(parkour.getStartLocation());
        }

        // Take the reward commands before the async record lookup
        final List<String> firstRewardCmds = parkour.getFirstRewardCommands();

        RecordsManager.getInstance()
                .getRecord(player.getUniqueId(), parkour.getName())
                .thenAccept(record -> {
                    // A strictly lower time counts as a new record; an equal time does not
                    // overwrite the old one.
                    boolean isNewRecord = record == null || completionTime < record.getTime();
                    boolean isFirstCompletion = record == null;
                    // Update the hologram only after the record has been saved
                    if (isNewRecord) {
                        // The leaderboard hologram is refreshed only after the save completes, so
                        // it shows the new time. World access is moved back to the main thread.
                        RecordsManager.getInstance().saveRecord(player.getUniqueId(), player.getName(), parkour.getName(), completionTime)
                                .thenRun(() -> Bukkit.getScheduler().runTask(plugin,
                                        () -> HologramManager.getInstance().updateLeaderboardHologram(parkour)));

                        if (ConfigManager.getInstance().isBroadcastRecordEnabled()) {
                            // Build message here, send it on the main thread
                            Map<String, String> bcReplacements = new HashMap<>();
                            bcReplacements.put("%player%", player.getName());
                            bcReplacements.put("%parkour%", parkour.getName());
                            bcReplacements.put("%time%", formattedTime);
                            // The message is built inside the async callback, and only sending it
                            // is moved to the main thread.
                            String bcMsg = ConfigManager.getInstance().getPrefixedMessage("broadcast.new-record", bcReplacements);
                            if (bcMsg != null) {
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    // Broadcast scope: "world" restricts to players in the parkour's world,
                                    // anything else sends to every online player.
                                    String scope = ConfigManager.getInstance().getBroadcastRecordScope();
                                    if ("world".equalsIgnoreCase(scope)
                                            && parkour.getStartLocation() != null) {
                                        // "world" scope uses the world of the start location, not
                                        // the player's current world, which can differ after a
                                        // finish without redirect.
                                        for (Player online : parkour.getStartLocation().getWorld().getPlayers()) {
                                            online.sendMessage(bcMsg);
                                        }
                                    } else {
                                        Bukkit.broadcastMessage(bcMsg);
                                    }
                                });
                            }
                        }
                        sendMessage(player, "parkour.finish-new-record", mapOf("%parkour%", parkour.getName(), "%time%", formattedTime));
                    } else {
                        // This branch means a record exists, so record is non-null here.
                        sendMessage(player, "parkour.finish-not-record", mapOf("%parkour%", parkour.getName(), "%time%", formattedTime, "%record%", record.getFormattedTime()));
                    }

                    // First-completion rewards, dispatched 2 ticks later
                    if (isFirstCompletion && !firstRewardCmds.isEmpty()) {
                        for (String rewardCmd : firstRewardCmds) {
                            String cmd = rewardCmd.replace("%player%", player.getName());
                            Bukkit.getScheduler().runTaskLater(plugin, () ->
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd), 2L);
                        }
                    }

                });

        // Run end commands as console
        for (String command : parkour.getEndCommands()) {
            String processedCommand = command.replace("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
        }
    }

    /**
     * MONITOR priority with ignoreCancelled means only moves that will actually happen are
     * checked. This handler still teleports players, which overrides the move.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (parkourPlayer == null || !parkourPlayer.isInParkour()) return;

        Parkour parkour = ParkourManager.getInstance().getParkour(parkourPlayer.getCurrentParkour());
        if (parkour == null) return;

        Location from = event.getFrom();
        Location to = event.getTo();

        // Skip movement checks if there is no destination
        if (to == null) return;

        boolean flyCheckEnabled = ConfigManager.getInstance().detectFly();
        boolean teleportCheckEnabled = ConfigManager.getInstance().detectTeleport();

        // Anti-fly: reset player if flying
        // EXEMPT: elytra gliding
        if (flyCheckEnabled && player.isFlying() && !isGlidingSafe(player)) {
            // The flying flag makes the reset happen once per flight. While the player keeps
            // flying, later moves are not reset again until flight stops and restarts.
            if (!parkourPlayer.isFlying()) {
                parkourPlayer.setFlying(true);
                teleportToCheckpoint(player, parkourPlayer, parkour);
                sendMessage(player, "anticheat.fly-detected");
                return; // Reset occurred, stop further processing
            }
        } else {
            parkourPlayer.setFlying(false);
        }

        // Anti-teleport: reset player if moving too fast
        if (teleportCheckEnabled && parkourPlayer.getLastLocation() != null) {
            // The distance is from the event's from location, not lastLocation. lastLocation only
            // gates whether the check runs at all.
            double distance = from.distance(to);
            // This assumes from and to are in the same world; Location.distance throws otherwise.
            if (distance > ConfigManager.getInstance().getTeleportThreshold()) {
                teleportToCheckpoint(player, parkourPlayer, parkour);
                sendMessage(player, "anticheat.teleport-detected");
                return; // Reset occurred, stop further processing
            }
        }
        // lastLocation is updated only after both anti-cheat checks pass, so a reset move does not
        // become the new baseline.
        parkourPlayer.setLastLocation(to);

        // Check fallback (fell off the course)
        if (parkour.isFallbackEnabled() || ConfigManager.getInstance().isDefaultFallbackEnabled()) {
            Integer fallbackY = parkour.getFallbackY();
            if (fallbackY == null) {
                fallbackY = ConfigManager.getInstance().getDefaultFallbackY();
            }

            // The comparison is inclusive on block Y. With a fallback Y of 50, standing at y=50.9
            // already resets.
            if (to.getBlockY() <= fallbackY) {
                teleportToCheckpoint(player, parkourPlayer, parkour);
                sendMessage(player, "parkour.fallback");
                playSound(player, "teleport-back");
            }
        }
    }

    // Anti-fly: block turning on flight while in parkour
    @EventHandler
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
        // The player record is assumed non-null here, unlike the null-checked lookups in other
        // handlers.
        if (!parkourPlayer.isInParkour()) return;

        if (ConfigManager.getInstance().detectFly() && event.isFlying()) {
            Parkour parkour = ParkourManager.getInstance().getParkour(parkourPlayer.getCurrentParkour());
            if (parkour != null) {
                // Only turning flight on is cancelled. Turning it off is allowed, and allow-flight
                // is revoked so the toggle cannot be retried at once.
                event.setCancelled(true);
                player.setAllowFlight(false);
                player.setFlying(false);
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
        if (!parkourPlayer.isInParkour()) return;

        Parkour parkour = ParkourManager.getInstance().getParkour(parkourPlayer.getCurrentParkour());
        if (parkour == null) return;

        boolean globalEnabled = ConfigManager.getInstance().getConfig().getBoolean("death.global-enabled", true);
        // The death handling runs if either the global switch or this parkour's own switch is on.
        if (!globalEnabled && !parkour.isDeathEnabled()) return;

        // Keep inventory so parkour items and armor are not lost on death.
        event.setKeepInventory(true);
        // Also clear drops explicitly.
        event.getDrops().clear();
        // Flag the player so onPlayerRespawn knows to redirect them.
        parkourPlayer.setDeathRespawnPending(true);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
        if (!parkourPlayer.isInParkour()) return;

        Parkour parkour = ParkourManager.getInstance().getParkour(parkourPlayer.getCurrentParkour());
        if (parkour == null) return;

        boolean globalEnabled = ConfigManager.getInstance().getConfig().getBoolean("death.global-enabled", true);
        // This uses the same enable rule as onPlayerDeath, so a pending flag is only consumed when
        // it could have been set.
        if (!globalEnabled && !parkour.isDeathEnabled()) return;

        // Only redirect if the player died during the parkour.
        if (parkourPlayer.isDeathRespawnPending()) {
            parkourPlayer.setDeathRespawnPending(false);

            // The reset location wins over the last checkpoint here regardless of
            // fallback-to-reset, unlike teleportToCheckpoint.
            Location target = parkour.getResetLocation();
            if (target == null) {
                target = parkourPlayer.getLastCheckpointLocation();
                if (target == null) target = parkour.getStartLocation();
            }

            if (target != null) {
                // Respawn directly at the target
                if (parkour.isDeathRespawnEnabled()) {
                    event.setRespawnLocation(target);
                } else {
                    // Otherwise teleport one tick after the normal respawn.
                    final Location finalTarget = target;
                    // Teleporting one tick later happens after the server applies the normal
                    // respawn location.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> player.teleport(finalTarget), 1L);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Exempt plugin teleports
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) return;
        // Exempt command teleports
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND) return;

        Player player = event.getPlayer();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
        if (!parkourPlayer.isInParkour()) return;

        if (ConfigManager.getInstance().detectTeleport()) {
            // Block the teleport
            event.setCancelled(true);
            sendMessage(player, "anticheat.teleport-detected");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (parkourPlayer == null || !parkourPlayer.isInParkour()) return;

        // The message is trimmed and lower-cased first, so "/PARKOUR Leave" is matched the same as
        // "/parkour leave".
        String raw = event.getMessage().trim().toLowerCase();

        // Admins can use any /parkour command while running
        if (raw.startsWith("/parkour") && player.hasPermission(ConfigManager.getInstance().getAdminPermission())) {
            return;
        }

        // Allow only these /parkour subcommands mid-run:
        // leave, cancel, checkpoint, undocheckpoint, reset
        if (raw.startsWith("/parkour")) {
            // The leading slash is dropped and the rest split on whitespace, so parts[0] is the
            // command and parts[1] the subcommand.
            String[] parts = raw.substring(1).split("\\s+");
            if (parts.length >= 2) {
                String sub = parts[1];
                if (sub.equals("leave") || sub.equals("cancel") || sub.equals("reset")
                        || sub.equals("checkpoint") || sub.equals("undocheckpoint")) {
                    return; // permitted — let it through
                }
            }
        }

        // Block everything else
        event.setCancelled(true);
        player.sendMessage(ChatColor.RED + "You cannot use commands while in parkour. Use /parkour leave.");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        // Only check items when the player is in parkour
        if (parkourPlayer == null || !parkourPlayer.isInParkour()) return;

        InventoryAction action = event.getAction();

        // Only drop-from-slot actions are checked. Moving items between slots stays allowed, and
        // dropping by key is handled in onItemDrop.
        if (action == InventoryAction.DROP_ONE_SLOT || action == InventoryAction.DROP_ALL_SLOT) {
            // Prevent dropping parkour items from the inventory
            if (ParkourItemUtil.identify(event.getCurrentItem()) != null) {
                event.setCancelled(true);
            }
        }
    }

    private void teleportToCheckpoint(Player player, ParkourPlayer parkourPlayer, Parkour parkour) {
        boolean preferReset = ConfigManager.getInstance().isFallbackToReset();

        Location resetLoc = parkour.getResetLocation();
        Location checkpointLoc = parkourPlayer.getLastCheckpointLocation();
        Location startLoc = parkour.getStartLocation();

        // Prefer admin-set reset location if configured
        if (preferReset && resetLoc != null) {
            player.teleport(resetLoc);
            playSound(player, "teleport-back");
            return;
        }

        // Otherwise, fall back to last checkpoint
        if (checkpointLoc != null) {
            player.teleport(checkpointLoc);
            playSound(player, "teleport-back");
            return;
        }

        // If no checkpoint exists, fall back to reset (if set) else start
        if (resetLoc != null) {
            player.teleport(resetLoc);
            playSound(player, "teleport-back");
            return;
        }

        // With no location at all the player is left in place and no sound plays.
        if (startLoc != null) {
            player.teleport(startLoc);
            playSound(player, "teleport-back");
        }
    }

    /**
     * Safe elytra-gliding check.
     * {@code Player.isGliding()} does not exist on older servers, which throw
     * {@code NoSuchMethodError}/{@code NoClassDefFoundError}; both are caught here.
     */
    private boolean isGlidingSafe(Player player) {
        try {
            return player.isGliding();
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            return false; // isGliding() doesn't exist
        }
    }

    private boolean isGoldPlate(Block block) {
        // Compare by name to cover both legacy and modern material names
        if (block == null) return false;
        String typeName = block.getType().name();
        // Both names are compared as strings because only one of them exists as a Material
        // constant on any given server version.
        return "GOLD_PLATE".equals(typeName) || "LIGHT_WEIGHTED_PRESSURE_PLATE".equals(typeName);
    }

    private boolean isIronPlate(Block block) {
        // Same name comparison as isGoldPlate
        if (block == null) return false;
        String typeName = block.getType().name();
        return "IRON_PLATE".equals(typeName) || "HEAVY_WEIGHTED_PRESSURE_PLATE".equals(typeName);
    }

    private boolean isSameLocation(Location loc1, Location loc2) {
        // Compare world references first
        if (loc1.getWorld() != loc2.getWorld()) return false;

        // Compare block coordinates
        return loc1.getBlockX() == loc2.getBlockX() &&
               loc1.getBlockY() == loc2.getBlockY() &&
               loc1.getBlockZ() == loc2.getBlockZ();
    }

    private String formatTime(long millis) {
        // Integer division truncates. For example, 3 723 456 ms gives 1 h, 2 min, 3 s and 456 ms,
        // formatted as "01:02:03.456".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        long ms = millis % 1000;
        seconds = seconds % 60;
        minutes = minutes % 60;

        // Leading units are dropped when zero, so 5 300 ms formats as "05.300" and 65 300 ms as
        // "01:05.300".
        if (hours > 0) {
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
        } else if (minutes > 0) {
            return String.format("%02d:%02d.%03d", minutes, seconds, ms);
        } else {
            return String.format("%02d.%03d", seconds, ms);
        }
    }

    private void sendMessage(Player player, String path) {
        String msg = ConfigManager.getInstance().getPrefixedMessage(path);
        // A null message means the key is missing or disabled, and nothing is sent.
        if (msg != null) {
            Utils.sendMessage(player, msg);
        }
    }

    private void sendMessage(Player player, String path, Map<String, String> replacements) {
        String msg = ConfigManager.getInstance().getPrefixedMessage(path, replacements);
        if (msg != null) {
            Utils.sendMessage(player, msg);
        }
    }

    private void playSound(Player player, String type) {
        SoundUtil.playSound(player, type);
    }

    // Helper methods for Java 8 compatibility
    private Map<String, String> singletonMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private Map<String, String> mapOf(String k1, String v1, String k2, String v2) {
        Map<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    private Map<String, String> mapOf(String k1, String v1, String k2, String v2, String k3, String v3) {
        Map<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onItemDrop(PlayerDropItemEvent event) {
        // Parkour items can never be dropped
        ItemStack dropped = event.getItemDrop().getItemStack();
        // Parkour items are blocked from dropping whether or not the player is in a parkour.
        if (ParkourItemUtil.identify(dropped) != null) {
            event.setCancelled(true);
        }
    }


}
