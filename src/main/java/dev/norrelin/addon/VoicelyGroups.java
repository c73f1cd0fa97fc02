package dev.norrelin.addon;

/**
 * Handles Simple Voice Chat's group packets over the Voicely control channel.
 *
 * <p>Outgoing group actions are intercepted and sent to Voicely instead, and Voicely's replies are
 * injected into SVC's client as SVC packets.
 */
public final class VoicelyGroups {

    /**
     * Group ids from the last list, used to send removals for groups that have since gone.
     */
    private static final java.util.List<java.util.UUID> knownGroups =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Whether the Voicely backend is active. Group packets are only intercepted while it is. */
    private static volatile boolean active;

    private VoicelyGroups() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
        // Deactivating also clears the badges.
        if (!value) VoicelyBadges.clear();
    }

    // ---- client → server ----------------------------------------------------------------

    /**
     * Intercepts an outgoing group payload and sends it to Voicely instead. Returns true if the
     * packet was handled and should not go on to SVC.
     */
    public static boolean interceptOutgoing(String id, Object payload) {
        // Returning false lets the packet go on to SVC as normal.
        if (!active || payload == null) return false;
        try {
            return interceptPayload(id, payload);
        } catch (Throwable t) {
            AddonLog.LOGGER.warn("Failed to intercept {}, letting it through", id, t);
            // Not cancelled: the packet goes on to SVC unchanged.
            return false;
        }
    }

    /** Reads the group action out of the payload object through its accessors. */
    private static boolean interceptPayload(String id, Object payload) throws Exception {
        switch (id) {
            case "voicechat:create_group" -> {
                // Accessors are looked up by name at run time. The type's toString must be OPEN or
                // ISOLATED to keep its meaning.
                requestCreate((String) call(payload, "getName"), (String) call(payload, "getPassword"),
                        groupTypeToInt(call(payload, "getType")));
                return true;
            }
            case "voicechat:set_group" -> {
                requestJoin((java.util.UUID) call(payload, "getGroup"), (String) call(payload, "getPassword"));
                return true;
            }
            case "voicechat:leave_group" -> {
                requestLeave();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Same as {@link #interceptOutgoing}, for group packets that arrive as raw buffers. */
    public static boolean interceptLegacy(String id, net.minecraft.network.FriendlyByteBuf buf) {
        if (!active || buf == null) return false;
        try {
            return interceptRaw(id, buf);
        } catch (Throwable t) {
            AddonLog.LOGGER.warn("Failed to intercept {}, letting it through", id, t);
            return false;
        }
    }

    private static boolean interceptRaw(String id, net.minecraft.network.FriendlyByteBuf buf) throws Exception {
        // Parse a copy. The buffer is handed on to SVC untouched.
        net.minecraft.network.FriendlyByteBuf copy = new net.minecraft.network.FriendlyByteBuf(buf.copy());
        switch (id) {
            case "voicechat:create_group" -> {
                // Read order must match SVC's encoding: name, a flag and optional password, then
                // the type as a short.
                String name = copy.readUtf(512);
                String password = copy.readBoolean() ? copy.readUtf(512) : null;
                requestCreate(name, password, copy.readShort());
                return true;
            }
            case "voicechat:set_group" -> {
                java.util.UUID group = copy.readUUID();
                String password = copy.readBoolean() ? copy.readUtf(512) : null;
                requestJoin(group, password);
                return true;
            }
            case "voicechat:leave_group" -> {
                requestLeave();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Invokes the first of the named no-argument methods that exists, or returns null. */
    private static Object firstMatch(Object target, String... names) {
        for (String name : names) {
            try {
                return target.getClass().getMethod(name).invoke(target);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    private static int groupTypeToInt(Object type) {
        // A null or unrecognised type maps to 0, OPEN to 1 and ISOLATED to 2.
        if (type == null) return 0;
        return switch (type.toString()) {
            case "OPEN" -> 1;
            case "ISOLATED" -> 2;
            default -> 0;
        };
    }

    // ---- common -------------------------------------------------------------------------

    /** Creates a group with these details. */
    public static void requestCreate(String name, String password, int type) {
        AddonLog.LOGGER.info("Creating group '{}'", name);
        net.minecraft.network.FriendlyByteBuf buf = control(VoicelySocket.CONTROL_GROUP_CREATE);
        // writeUtf rejects strings over the limit. A name over 64 characters throws here, and the
        // intercept then lets the packet through.
        buf.writeUtf(name == null ? "" : name, 64);
        buf.writeUtf(password == null ? "" : password, 128);
        buf.writeInt(type);
        VoicelySocket.sendControl(buf);
    }

    /** Joins a group by id. */
    public static void requestJoin(java.util.UUID groupId, String password) {
        net.minecraft.network.FriendlyByteBuf buf = control(VoicelySocket.CONTROL_GROUP_JOIN);
        buf.writeUUID(groupId);
        buf.writeUtf(password == null ? "" : password, 128);
        VoicelySocket.sendControl(buf);
    }

    /** Leaves the current group. */
    public static void requestLeave() {
        VoicelySocket.sendControl(control(VoicelySocket.CONTROL_GROUP_LEAVE));
    }

    /** Starts a control frame: marker byte -2, the control type, then the local player's id. */
    static net.minecraft.network.FriendlyByteBuf control(byte type) {
        net.minecraft.network.FriendlyByteBuf buf =
                new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        // The marker -2 sets control frames apart. The type byte and player id always follow in
        // this order.
        buf.writeByte(VoicelySocket.VOICELY_MAGIC);
        buf.writeByte(type);
        buf.writeUUID(VoicelySocket.localPlayerId());
        return buf;
    }

    // ---- server → client ----------------------------------------------------------------

    /**
     * Translates the group list into SVC's AddGroupPacket for every known group and a
     * RemoveGroupPacket for any that are gone.
     */
    static void onGroupList(net.minecraft.network.FriendlyByteBuf in) {
        try {
            // Entries must be read in the sender's order: id, name, password flag, type.
            int count = in.readVarInt();
            java.util.List<java.util.UUID> seen = new java.util.ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                java.util.UUID id = in.readUUID();
                String name = in.readUtf(64);
                boolean hasPassword = in.readBoolean();
                int type = in.readInt();
                seen.add(id);
                // id, name, password flag, two flags sent as false, then the type.
                net.minecraft.network.FriendlyByteBuf body =
                        new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                body.writeUUID(id);
                // Written with the same 512 limit used when reading SVC's create packets.
                body.writeUtf(name, 512);
                body.writeBoolean(hasPassword);
                body.writeBoolean(false);
                body.writeBoolean(false);
                // The type goes out as a short, matching what interceptRaw reads.
                body.writeShort(type);
                SvcBridge.injectClientPacket("addGroupChannel",
                        "de.maxhenkel.voicechat.net.AddGroupPacket", body);
            }
            for (java.util.UUID stale : knownGroups) {
                // A group in the previous list but not this one gets a removal packet.
                if (!seen.contains(stale)) {
                    net.minecraft.network.FriendlyByteBuf body = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                    body.writeUUID(stale);
                    SvcBridge.injectClientPacket("removeGroupChannel",
                            "de.maxhenkel.voicechat.net.RemoveGroupPacket", body);
                }
            }
            // Replaced only after the removals, so the next list is compared against this one.
            knownGroups.clear();
            knownGroups.addAll(seen);
        } catch (Exception e) {
            // On failure knownGroups keeps the previous list, although some add packets may
            // already have been injected.
            AddonLog.LOGGER.warn("Failed to apply group list", e);
        }
    }

    /** Translates a group-join result into SVC's JoinedGroupPacket. */
    static void onGroupJoined(net.minecraft.network.FriendlyByteBuf in) {
        try {
            boolean hasGroup = in.readBoolean();
            java.util.UUID groupId = hasGroup ? in.readUUID() : null;
            boolean wrongPassword = in.readBoolean();

            net.minecraft.network.FriendlyByteBuf body = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            body.writeBoolean(groupId != null);
            if (groupId != null) body.writeUUID(groupId);
            body.writeBoolean(wrongPassword);
            SvcBridge.injectClientPacket("joinedGroupChannel",
                    "de.maxhenkel.voicechat.net.JoinedGroupPacket", body);
        } catch (Exception e) {
            AddonLog.LOGGER.warn("Failed to apply group join result", e);
        }
    }

    /**
     * Translates the player roster into SVC's PlayerStatesPacket and updates the badges of the
     * players flagged in it.
     */
    static void onPlayerStates(net.minecraft.network.FriendlyByteBuf in) {
        try {
            int count = in.readVarInt();
            java.util.List<java.util.UUID> badged = new java.util.ArrayList<>(count);
            // The optional badge flags come with every player or with none.
            boolean flagged = carriesFlags(new net.minecraft.network.FriendlyByteBuf(in.copy()), count);

            net.minecraft.network.FriendlyByteBuf body = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            // The count goes out as a fixed int, although it was read as a varint.
            body.writeInt(count);
            for (int i = 0; i < count; i++) {
                java.util.UUID id = in.readUUID();
                String name = in.readUtf(64);
                boolean hasGroup = in.readBoolean();
                java.util.UUID group = hasGroup ? in.readUUID() : null;
                // An optional trailing flag marks a badged player.
                if (flagged && in.readBoolean()) badged.add(id);

                // Two leading flags, always false, come before each player entry.
                body.writeBoolean(false);
                body.writeBoolean(false);
                body.writeUUID(id);
                body.writeUtf(name);
                body.writeBoolean(group != null);
                if (group != null) body.writeUUID(group);
            }
            // Badges are updated before SVC receives the roster.
            VoicelyBadges.update(badged);
            AddonLog.LOGGER.info("Voice roster: {} player(s), {} badged", count, badged.size());
            SvcBridge.injectClientPacket("playerStatesChannel",
                    "de.maxhenkel.voicechat.net.PlayerStatesPacket", body);
        } catch (Exception e) {
            AddonLog.LOGGER.warn("Failed to apply player states", e);
        }
    }

    /** Whether the roster's entries, each read with a badge flag, end exactly at its end. */
    private static boolean carriesFlags(net.minecraft.network.FriendlyByteBuf scan, int count) {
        try {
            for (int i = 0; i < count; i++) {
                scan.readUUID();
                scan.readUtf(64);
                if (scan.readBoolean()) scan.readUUID();
                scan.readBoolean();
            }
            return scan.readableBytes() == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void reset() {
        // After a reset, the next list sends no removals for groups seen earlier.
        knownGroups.clear();
    }
}
