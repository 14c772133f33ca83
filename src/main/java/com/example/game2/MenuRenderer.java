package com.example.game2;

import app.gfx.Graphics;
import cn.telvebex.gamebilling.flow.BillingManager;

/**
 * The screens above the map: menus, dialogs, messages, the loading bar, the title bar, the battle
 * UI and the screen effects. Everything is drawn on the GameView back buffer and shown with
 * render(); the blocking calls run their own frames on the engine thread (Game.tick). In lists the
 * arrows move, centre (256) or select (8192) confirm and menu (4096) cancels.
 */
public final class MenuRenderer {

    private static final int OK = 256 | 8192;
    private static final int CANCEL = 4096;
    private static final int LINE = 16;
    private static final int TEXT = 0xFFFFFF;
    private static final int HILITE = 0xFFD860;
    // showMessage styles 0..3: plain, notice, gain, failure
    private static final int[] STYLE_COLORS = {0xFFFFFF, 0xFFD860, 0x90FF90, 0xFF7070};
    private static final int[] BADGE_COLORS = {0xFFD860, 0x90FF90, 0x80C0FF, 0xFF90FF, 0xFFA060, 0xFFFFFF};
    // battle backdrop (sky, ground) by the index backdrop, which the map's image names set
    private static final int[] SKY = {0x203050, 0x304870, 0x486048, 0x583838};
    private static final int[] GROUND = {0x283020, 0x405830, 0x606838, 0x504028};
    private static final String[] COMMANDS = {"攻击", "物品", "技能", "秒杀", "待机"};
    // the codes Fighter.takeTurn expects from runMainMenu for those commands
    private static final int[] COMMAND_CODES = {0, 1, 2, 4, 5};
    private static final String[] PAUSE_ENTRIES = {"状态", "物品", "装备", "技能", "存档", "声音", "帮助", "关于"};
    // labels in PlayerCharacter.refreshStats order, for the differences runStatsPanel gets
    private static final String[] STAT_NAMES = {"最大攻击", "最小攻击", "防御", "护体", "生命", "法力", "攻击力", "暴击", "闪避"};
    // item kinds usable on the field: recovery, skill books, quest items (refused by canPayCost)
    private static final int[] FIELD_ITEMS = {0, 3, 5};
    private static final int[] SKILL_KINDS = {0, 1, 2};
    private static final int[] EQUIP_SLOTS = new int[16];

    /**
     * The billing's answer, set by BillingAdapter: paymentDone when the SDK flow came back, and
     * hidden when it was cancelled, so a purchase is paid only if hidden is false.
     */
    public static boolean hidden;
    public static boolean paymentDone;
    /** Field overlays of Scene op 81: strength, scroll offset (0..63) and direction, flash steps. */
    public static int effectParam;
    public static int effectOffset;
    public static boolean effectForward;
    public static int effectStage;
    /** The countdown runs (Scene op 88); it counts only while the in-game clock runs. */
    public static boolean countdownRunning;
    /** The in-game clock runs and shows on the field; toggleClock (op 90) turns it on and off. */
    public static boolean clockRunning;
    /** Set from the map's image names (Entity.read); picks the battle backdrop. */
    public static int backdrop;
    /** Step of the command menu slide while a side's turn starts (Battle.runTurn). */
    public static int menuSlideStep;
    /** Battle command cursor; pageOffset and pageCount are the first row and the rows a list shows. */
    public static int commandIndex;
    public static int pageCount;
    public static int pageOffset;
    /** Shown for each piece of one equipment set counted by PlayerCharacter.equipItem, by count. */
    public static final String[] shadowSuitText = new String[17];

    private static String caption;
    private static boolean panelVisible;
    private static int pulseFrames;
    private static int pulseColor;
    private static int flashFrames;
    private static int frame;
    private static int highlights;
    private static int flashWait;
    private static String toast;
    private static int toastFrames;
    private static int toastColor;
    private static int toastY;
    private static int toastAge;

    static {
        shadowSuitText[0] = "";
        for (int i = 1; i < shadowSuitText.length; i++) {
            shadowSuitText[i] = "套装集齐" + i + "件";
        }
        for (int i = 0; i < EQUIP_SLOTS.length; i++) {
            EQUIP_SLOTS[i] = i;
        }
    }

    // ---- frames, keys and drawing ----

    private static Graphics gfx() {
        return GameView.instance.getBufferGraphics();
    }

    /** Shows the back buffer and waits one frame; the keys pressed meanwhile are then readable. */
    private static void show() {
        GameView.instance.render();
        Game.tick();
    }

    private static boolean key(int mask) {
        return GameView.isKeyJustPressed(mask);
    }

    private static boolean inBattle() {
        return BattleManager.instance != null && BattleManager.instance.units != null;
    }

    private static void clear(Graphics g) {
        g.setColor(0x101828);
        g.fillRect(0, 0, 240, 320);
    }

    private static void panel(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h, 0xFF182848);
        g.setColor(0xB0C4FF);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    /**
     * One line; '#' switches to the highlight colour and '%' back. Only the first limit visible
     * characters are drawn. Returns how many visible characters the line holds.
     */
    private static int text(Graphics g, String s, int x, int y, int color, int limit) {
        int n = 0;
        int c = color;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '#') {
                c = HILITE;
            } else if (ch == '%') {
                c = color;
            } else {
                if (n++ < limit) {
                    g.setColor(c);
                    GameView.drawString(g, String.valueOf(ch), x, y, 0);
                }
                x += g.getFont().measureChar(ch);
            }
        }
        return n;
    }

    /** Triangle with its tip at x,y, pointing down (dir 1) or up (-1). */
    private static void marker(Graphics g, int x, int y, int dir, int color) {
        g.setColor(color);
        for (int i = 0; i < 5; i++) {
            g.drawLine(x - i, y - i * dir, x + i, y - i * dir);
        }
    }

    private static void bar(Graphics g, int x, int y, int w, int value, int max, int color) {
        g.fillRect(x, y, w, 3, 0xFF404040);
        if (max > 0) {
            g.fillRect(x, y, w * TextUtil.clamp(value, 0, max) / max, 3, 0xFF000000 | color);
        }
    }

    /**
     * The one box: 224 wide at y (-1 centred, -2 at the bottom), the title on its first row. The
     * text wraps at '|' and at the box width, rows lines a page (0: as many as fit); a leading
     * '@' types it out. time > 0 closes each page after time * 2 frames, otherwise a key turns
     * the page; a key during typing shows the whole page first.
     */
    private static void box(Graphics g, String title, String text, int time, int color, int y, int rows) {
        boolean typing = text != null && text.startsWith("@");
        String[] lines = TextUtil.splitText(text == null ? "" : typing ? text.substring(1) : text, 196);
        if (rows <= 0) {
            rows = Math.min(lines.length, 14);
        }
        int head = title != null ? 1 : 0;
        int h = (rows + head) * LINE + 10;
        y = y == -1 ? (320 - h) / 2 : y == -2 ? 312 - h : y;
        GameView.clearAllInput();
        for (int first = 0; first < lines.length; first += rows) {
            int shown = typing ? 0 : 9999;
            for (int t = 1; ; t++) {
                panel(g, 8, y, 224, h);
                if (title != null) {
                    text(g, title, 14, y + 5, HILITE, 9999);
                }
                int left = shown;
                for (int i = 0; i < rows && first + i < lines.length; i++) {
                    left -= text(g, lines[first + i], 14, y + 5 + (head + i) * LINE, color, left);
                }
                show();
                shown += 2;
                if (key(OK | CANCEL)) {
                    if (left >= 0) {
                        break;
                    }
                    shown = 9999;
                } else if (time > 0 && t >= time * 2) {
                    break;
                }
            }
        }
    }

    /**
     * The one list: rows under a wrapped title; returns the confirmed row or -1 when cancelled.
     * notes, if given, shows the cursor row's note under the box. Each frame redraws what is under
     * it: a cleared screen with the gold when full (field menus), else the battle or the stage.
     */
    private static int list(Graphics g, String title, String[] rows, int cursor, String[] notes, boolean full) {
        if (rows.length == 0) {
            box(g, title, "（无）", -1, TEXT, -1, 0);
            return -1;
        }
        String[] head = title != null ? TextUtil.splitText(title, 196) : new String[0];
        int top = pageOffset;
        int count = pageCount;
        pageOffset = 0;
        pageCount = Math.min(rows.length, 9);
        int h = (head.length + pageCount) * LINE + 10;
        int y = Math.max(0, ((notes != null ? 250 : 320) - h) / 2);
        GameView.clearAllInput();
        try {
            while (true) {
                if (cursor < pageOffset) {
                    pageOffset = cursor;
                } else if (cursor >= pageOffset + pageCount) {
                    pageOffset = cursor - pageCount + 1;
                }
                if (full) {
                    clear(g);
                    text(g, "金:" + Game.party.money, 8, 4, HILITE, 9999);
                } else if (inBattle()) {
                    renderFrame(g);
                    drawSlots(g);
                } else if (Game.stage != null) {
                    Game.stage.redrawIfReady();
                } else {
                    clear(g);
                }
                panel(g, 20, y, 200, h);
                for (int i = 0; i < head.length; i++) {
                    text(g, head[i], 26, y + 5 + i * LINE, HILITE, 9999);
                }
                for (int i = 0; i < pageCount; i++) {
                    int ry = y + 5 + (head.length + i) * LINE;
                    if (pageOffset + i == cursor) {
                        g.fillRect(22, ry - 1, 196, LINE, 0xFF3A5A9A);
                    }
                    text(g, rows[pageOffset + i], 30, ry, TEXT, 9999);
                }
                if (pageOffset > 0) {
                    marker(g, 210, y + 4 + head.length * LINE, -1, HILITE);
                }
                if (pageOffset + pageCount < rows.length) {
                    marker(g, 210, y + h - 3, 1, HILITE);
                }
                if (notes != null && notes[cursor] != null) {
                    String[] lines = TextUtil.splitText(notes[cursor], 208);
                    panel(g, 8, 256, 224, 56);
                    for (int i = 0; i < lines.length && i < 3; i++) {
                        text(g, lines[i], 14, 260 + i * LINE, TEXT, 9999);
                    }
                }
                show();
                if (key(1)) {
                    cursor = (cursor + rows.length - 1) % rows.length;
                } else if (key(16)) {
                    cursor = (cursor + 1) % rows.length;
                } else if (key(OK)) {
                    return cursor;
                } else if (key(CANCEL)) {
                    return -1;
                }
            }
        } finally {
            pageOffset = top;
            pageCount = count;
        }
    }

    private static boolean ask(Graphics g, String text, String yes, String no) {
        return list(g, text, new String[]{yes, no}, 0, null, false) == 0;
    }

    // ---- messages and dialogs ----

    /** Black screen with the loading tip and a bar at percent (0..100), shown at once. */
    public static void showLoadingProgress(int percent) {
        Graphics g = gfx();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(TEXT);
        GameView.drawString(g, Game.loadingTips[Game.tipIndex % Game.loadingTips.length], 120, 200, 1);
        g.fillRect(40, 240, 160, 8, 0xFF404040);
        g.fillRect(40, 240, 160 * TextUtil.clamp(percent, 0, 100) / 100, 8, 0xFFFFD860);
        g.setColor(TEXT);
        GameView.drawString(g, "载入中 " + percent + "%", 120, 256, 1);
        GameView.instance.render();
    }

    /** Speech box, three lines a page, at the bottom, or at the top while the player stands low. */
    public static void showDialog(String speaker, String text, Scene stage) {
        Actor player = stage.playerActor;
        boolean top = player != null && player.posY - stage.viewY > 200;
        box(gfx(), speaker != null && speaker.length() > 0 ? speaker : null, text, -1, TEXT, top ? 8 : -2, 3);
    }

    /** time -1 waits for a key, otherwise the box closes by itself; style 0..3 picks the colour. */
    public static void showMessage(Graphics g, String text, int time, int style) {
        box(g, null, text, time, STYLE_COLORS[style & 3], -1, 0);
    }

    public static void showTitledMessage(Graphics g, String title, String body) {
        box(g, title, body, -1, TEXT, -1, 0);
    }

    /** Six lines a page. */
    public static void showPagedDialog(Graphics g, String title, String text) {
        box(g, title, text, -1, TEXT, -1, 6);
    }

    /** Banner under the title bar for time (as showMessage). */
    public static void showNotice(int time, String text) {
        box(gfx(), null, text, time, HILITE, 36, 0);
    }

    /** The stage's actor number picture, animated in the frame x,y,w,h, with the caption under it. */
    public static void showPicture(Scene stage, Graphics g, String caption, int picture, int x, int y, int w, int h) {
        Actor actor = picture >= 0 && picture < stage.actorCount ? stage.actors[picture] : null;
        String[] lines = TextUtil.splitText(caption, w - 16);
        GameView.clearAllInput();
        do {
            panel(g, x, y, w, h);
            if (actor != null && actor.spriteData != null) {
                actor.spriteData.paint(g, x + w / 2, y + h - 16 - lines.length * LINE, actor.flipX, actor.flipY, actor.frameValue);
                actor.updateAnimation();
            }
            for (int i = 0; i < lines.length; i++) {
                text(g, lines[i], x + 8, y + h - 6 - (lines.length - i) * LINE, TEXT, 9999);
            }
            show();
        } while (!key(OK | CANCEL));
    }

    /** Returns the chosen option, or -1 when cancelled. */
    public static int showMenu(Graphics g, String title, String[] options) {
        return list(g, title, options, 0, null, false);
    }

    public static boolean askQuestion(Graphics g, String text) {
        return ask(g, text, "是", "否");
    }

    public static boolean runInfoDialog(Graphics g, String text) {
        return ask(g, text, "确定", "取消");
    }

    public static boolean confirm(Graphics g, String text) {
        return ask(g, text, "开启", "放弃");
    }

    /** Text rising over black; a key skips. waitKey holds the last frame until a key. */
    public static void showScroll(Graphics g, String text, boolean waitKey) {
        String[] lines = TextUtil.splitText(text, 220);
        GameView.clearAllInput();
        for (int y = 320; y + lines.length * LINE > 160 && !key(OK | CANCEL); y -= 2) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(TEXT);
            for (int i = 0; i < lines.length; i++) {
                GameView.drawString(g, lines[i], 120, y + i * LINE, 1);
            }
            show();
        }
        GameView.clearAllInput();
        for (int t = 0; waitKey ? !key(OK | CANCEL) : t < 25; t++) {
            show();
        }
    }

    public static void playEnding(Graphics g) {
        for (int i = 0; i < 20; i++) {
            g.fillRect(0, 0, 240, 320, 0x30000000);
            show();
        }
        showScroll(g, "全剧终||达成成就 " + Game.achievementCount + "||感谢您的游玩", true);
    }

    /** 0 white and 1 red flash, 2 shake, other values fade to black. */
    public static void showEffect(Graphics g, int effect) {
        if (effect == 2) {
            GameView.shakeFrames = 12;
            for (int i = 0; i < 12; i++) {
                show();
            }
        } else if (effect == 0 || effect == 1) {
            for (int i = 0; i < 3; i++) {
                g.setColor(effect == 1 ? 0xFF0000 : 0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                show();
                Game.hud.refresh();
                Game.tick();
            }
        } else {
            for (int i = 0; i < 16; i++) {
                g.fillRect(0, 0, 240, 320, 0x30000000);
                show();
            }
        }
    }

    /**
     * Toast that slides in while play goes on (drawFieldOverlay draws it each field frame) for time * 3
     * frames; index picks the badge colour, style 1 puts it lower.
     */
    public static void showAchievement(Graphics g, String text, int time, int index, int style) {
        toast = "★" + text;
        toastFrames = time * 3;
        toastAge = 0;
        toastColor = BADGE_COLORS[Math.abs(index) % BADGE_COLORS.length];
        toastY = style == 1 ? 60 : 36;
        drawToast(g);
        GameView.instance.render();
    }

    public static void showScrollingMessage(Graphics g, String text, int time, int index, int style) {
        showAchievement(g, text, time, index, style);
    }

    private static void drawToast(Graphics g) {
        int w = g.getFont().measure(toast) + 12;
        // slides in over its first 8 frames and out over its last 8
        int x = 240 - w * Math.min(8, Math.min(toastAge + 1, toastFrames + 1)) / 8;
        panel(g, x, toastY, w, 20);
        text(g, toast, x + 6, toastY + 3, toastColor, 9999);
    }

    /** Title bar: a dark band 32 high with the text centred. */
    public static void drawTitleBar(Graphics g, String text, int x, int y, int w) {
        g.fillRect(x, y, w, 32, 0xC0000000);
        g.setColor(0xC0A060);
        g.drawLine(x, y + 31, x + w - 1, y + 31);
        g.setColor(TEXT);
        GameView.drawString(g, text, x + w / 2, y + 16, 1 | 2);
    }

    /** Once per field frame before render: the clock, the toast, and the per-frame counters. */
    public static void drawFieldOverlay() {
        Graphics g = gfx();
        if (clockRunning) {
            int m = Game.clockMinutes;
            panel(g, 4, 36, 52, 20);
            text(g, (Game.clockHours < 10 ? "0" : "") + Game.clockHours + (m < 10 ? ":0" : ":") + m, 10, 39, TEXT, 9999);
        }
        if (toastFrames > 0) {
            drawToast(g);
            toastFrames--;
            toastAge++;
        }
        highlights = 0;
        frame++;
    }

    /** Turns the in-game clock on or off; drawFieldOverlay shows it on the field while it runs. */
    public static void toggleClock(Graphics g) {
        clockRunning = !clockRunning;
    }

    public static void fillTranslucent(int x, int y, int w, int h, int argb) {
        gfx().fillRect(x, y, w, h, argb);
    }

    // ---- field overlays (Scene.drawMap) ----

    /** Scene.drawMap calls this once per marked on-screen actor, in its order: marks the n-th. */
    public static void drawHighlight() {
        Scene stage = Game.stage;
        int n = highlights++;
        for (int k = stage.actorCount - 1; k >= 0; k--) {
            Actor actor = stage.actors[k];
            if (actor.onScreen && actor.marked && n-- == 0) {
                marker(gfx(), actor.posX - stage.viewX, actor.posY - stage.viewY + actor.hitBox[1] - 4 - (frame & 3), 1, HILITE);
                return;
            }
        }
    }

    /** Bands waving sideways by effectParam pixels. */
    public static void drawWaveEffect() {
        Graphics g = gfx();
        int amp = effectParam > 0 ? effectParam : 4;
        for (int y = 0; y < 320; y += 8) {
            int dx = TextUtil.sine(frame * 2 + y / 8 * 3) * amp / 256;
            g.fillRect(dx - amp, y, 240 + 2 * amp, 3, 0x283060C0);
        }
    }

    /** Mist bands moving effectParam pixels a frame, down when forward. */
    public static void drawScrollEffect() {
        Graphics g = gfx();
        int step = effectParam > 0 ? effectParam : 2;
        effectOffset = ((effectOffset + (effectForward ? step : -step)) % 64 + 64) % 64;
        for (int y = effectOffset - 64; y < 320; y += 64) {
            g.fillRect(0, y, 240, 24, 0x30FFFFFF);
        }
    }

    /** Lightning: effectStage flash steps fading out, then a pause of effectParam frames. */
    public static void drawFlashEffect() {
        if (effectStage > 0) {
            gfx().fillRect(0, 0, 240, 320, effectStage * 0x50 << 24 | 0xFFFFFF);
            effectStage--;
            flashWait = 0;
        } else if (++flashWait >= Math.max(effectParam, 10)) {
            effectStage = 3;
        }
    }

    // ---- pause menu ----

    /** The character menu: status, items, equipment, skills, save, sound, help, about. */
    public static void showPauseMenu(Graphics g) {
        int choice = 0;
        while (true) {
            String[] rows = new String[PAUSE_ENTRIES.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = PAUSE_ENTRIES[i];
            }
            rows[5] = TextUtil.enabled ? "声音：开" : "声音：关";
            if ((choice = list(g, "菜单", rows, choice, null, true)) < 0) {
                return;
            }
            openMenu(g, choice);
        }
    }

    /** One page of the pause menu, by its entry number. */
    public static void openMenu(Graphics g, int page) {
        clear(g);
        PlayerCharacter hero = null;
        if (page <= 3 && (hero = pickHero(g)) == null) {
            return;
        }
        switch (page) {
            case 0:
                clear(g);
                box(g, hero.name, status(hero), -1, TEXT, -1, 0);
                break;
            case 1:
                for (UnitStats item; (item = selectItem(Game.party.getItemsMatching(FIELD_ITEMS), hero, 1)) != null; ) {
                    hero.useItem(Game.party, item);
                    Game.party.removeItem(item.width, 1);
                    showMessage(g, hero.name + "使用了" + item.name, 10, 2);
                }
                break;
            case 2:
                equip(g, hero);
                break;
            case 3: {
                UnitStats[] skills = hero.listItemsMatching(SKILL_KINDS);
                String[] rows = new String[skills.length];
                String[] notes = new String[skills.length];
                for (int i = 0; i < skills.length; i++) {
                    rows[i] = skills[i].name;
                    notes[i] = skills[i].description;
                }
                for (int c = 0; (c = list(g, hero.name + " 技能", rows, c, notes, true)) >= 0; ) {
                    box(g, skills[c].name, skills[c].description, -1, TEXT, -1, 0);
                }
                break;
            }
            case 4:
                Game.save(1);
                showMessage(g, "存档完成!", 10, 1);
                break;
            case 5:
                if (TextUtil.enabled) {
                    TextUtil.releaseMusic();
                    TextUtil.enabled = false;
                } else {
                    TextUtil.enabled = true;
                    TextUtil.playMusic(TextUtil.musicIndex, TextUtil.musicLooping);
                }
                showMessage(g, TextUtil.enabled ? "声音已开启" : "声音已关闭", 10, 1);
                break;
            case 6:
                box(g, "帮助", TextUtil.getHelpText((byte) 0), -1, TEXT, -1, 12);
                break;
            case 7:
                box(g, "关于", TextUtil.getHelpText((byte) 1) + "|版本：" + TextUtil.getHelpText((byte) 4), -1, TEXT, -1, 12);
                break;
            default:
                break;
        }
    }

    /** The status page: level, exp, hp, mp, rage, attack, defence, crit, dodge and worn pieces. */
    private static String status(PlayerCharacter hero) {
        StringBuffer sb = new StringBuffer();
        sb.append("等级 ").append(hero.currentLevel)
                .append("|经验 ").append(hero.exp).append('/').append(Game.levelExpTable[Math.min(hero.currentLevel, Game.levelExpTable.length - 1)])
                .append("|生命 ").append(hero.hp).append('/').append(hero.maxHp)
                .append("|法力 ").append(hero.mp).append('/').append(hero.maxMp)
                .append("|怒气 ").append(hero.rage).append('/').append(hero.maxRage)
                .append("|攻击 ").append(hero.baseAttack).append('-').append(hero.baseDefense)
                .append("|防御 ").append(hero.baseDefenseBonus)
                .append("|暴击 ").append(hero.baseCritChance / 100).append("  闪避 ").append(hero.baseDodgeChance / 100);
        for (int slot = 0; slot < hero.equippedIds.length; slot++) {
            UnitStats worn = hero.getEquipped(slot);
            if (worn != null) {
                sb.append("|#装备% ").append(worn.name);
            }
        }
        return sb.toString();
    }

    private static PlayerCharacter pickHero(Graphics g) {
        Party party = Game.party;
        if (party.memberCount == 1) {
            return party.members[0];
        }
        String[] names = new String[party.memberCount];
        for (int i = 0; i < names.length; i++) {
            names[i] = party.members[i].name + "  等级" + party.members[i].currentLevel;
        }
        int i = list(g, "选择人物", names, 0, null, true);
        return i < 0 ? null : party.members[i];
    }

    /** Worn pieces first (choosing one takes it off), then the party's stock (choosing one wears it). */
    private static void equip(Graphics g, PlayerCharacter hero) {
        int c = 0;
        while (true) {
            UnitStats[] stock = Game.party.getEquipsMatching(EQUIP_SLOTS);
            int[] slots = new int[hero.equippedIds.length];
            UnitStats[] pieces = new UnitStats[hero.equippedIds.length + stock.length];
            int worn = 0;
            for (int slot = 0; slot < hero.equippedIds.length; slot++) {
                if ((pieces[worn] = hero.getEquipped(slot)) != null) {
                    slots[worn++] = slot;
                }
            }
            String[] rows = new String[worn + stock.length];
            String[] notes = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                if (i >= worn) {
                    pieces[i] = stock[i - worn];
                }
                rows[i] = i < worn ? "[装] " + pieces[i].name : pieces[i].name + " x" + pieces[i].lengthB;
                notes[i] = pieces[i].description;
            }
            c = list(g, hero.name + " 装备", rows, Math.max(0, Math.min(c, rows.length - 1)), notes, true);
            if (c < 0) {
                return;
            }
            int[] diff = c < worn ? hero.equipItem(slots[c], null) : hero.equipItem(pieces[c].frameC, pieces[c]);
            if (diff == null) {
                showMessage(g, hero.lastFailReason, -1, 3);
            } else {
                runStatsPanel(g, diff, hero);
            }
        }
    }

    /** Op 94: a pause menu page on its own (6 is the help). */
    public static void showPanel(Graphics g, int page) {
        openMenu(g, page);
    }

    // ---- purchases ----

    /**
     * Purchase id (an index of TextUtil.promptTexts): shows its texts, and on OK asks the SDK
     * (item index "004" for id 4, as ConsumeCodeInfo.xml numbers them) and waits for BillingAdapter's answer; paid unlocks what the id
     * names and shows its result text. A bought one-time item (all but 13) is not asked again.
     * The menu key gives up waiting when the SDK shows nothing.
     */
    public static boolean requestOption(Graphics g, int id) {
        String index = String.format("%03d", id);
        boolean repeated = id == 13;
        if (!repeated && BillingManager.isPackageActive(index)) {
            unlock(id);
            return true;
        }
        if (!ask(g, TextUtil.promptTexts[id] + "|" + TextUtil.rewardTexts[id], "确定", "取消")) {
            return false;
        }
        hidden = true;
        paymentDone = false;
        BillingManager.startBillingActivity(repeated, index, new BillingAdapter());
        GameView.clearAllInput();
        while (!paymentDone) {
            panel(g, 8, 140, 224, 42);
            text(g, "正在等待计费结果", 14, 145, TEXT, 9999);
            text(g, "按菜单键放弃", 14, 161, HILITE, 9999);
            show();
            if (!GameView.inTransition && key(CANCEL)) {
                break;
            }
        }
        if (!paymentDone || hidden) {
            return false;
        }
        unlock(id);
        showMessage(g, TextUtil.resultTexts[id], -1, 1);
        return true;
    }

    /** requestOption from a battle or a level-up, with the battle scene back afterwards. */
    public static boolean runPaymentDialog(Graphics g, int id) {
        boolean paid = requestOption(g, id);
        if (inBattle()) {
            renderFrame(g);
            drawSlots(g);
            GameView.instance.render();
        }
        return paid;
    }

    private static void unlock(int id) {
        switch (id) {
            case 4:
                Game.expCapLifted = true;
                Game.save(2);
                break;
            case 8:
                Game.quickHandsOn = true;
                Game.save(2);
                break;
            case 13:
                BattleManager.instance.enemyTeam.retreatUnits();
                break;
            default:
                break;
        }
    }

    // ---- battle ----

    /** Draws and shows n battle frames. */
    public static void advanceFrames(int n) {
        Graphics g = gfx();
        for (int i = 0; i < n; i++) {
            renderFrame(g);
            drawSlots(g);
            show();
        }
    }

    /** Battle caption; null clears it (the battle's own title then shows). */
    public static void setTitle(String text) {
        caption = text;
    }

    /** Battle scene: backdrop, units (BattleManager.sortByInitiative), caption and flashes. */
    public static void renderFrame(Graphics g) {
        if (panelVisible) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.setColor(SKY[backdrop & 3]);
            g.fillRect(0, 0, 240, 150);
            g.setColor(GROUND[backdrop & 3]);
            g.fillRect(0, 150, 240, 170);
        }
        if (inBattle()) {
            BattleManager.instance.sortByInitiative();
        }
        String title = caption != null ? caption : Game.hud.title;
        if (title != null && title.length() > 0) {
            g.fillRect(0, 0, 240, 20, 0xC0000000);
            g.setColor(TEXT);
            GameView.drawString(g, title, 120, 4, 1);
        }
        if (Game.hud.subtitle != null) {
            g.setColor(HILITE);
            GameView.drawString(g, Game.hud.subtitle, 120, 120, 1);
        }
        if (pulseFrames > 0 && (--pulseFrames & 1) == 0) {
            g.fillRect(0, 0, 240, 320, 0x60000000 | pulseColor);
        }
        if (flashFrames > 0 && (--flashFrames & 1) == 0) {
            g.fillRect(0, 0, 240, 320, 0xA0FFFFFF);
        }
        frame++;
    }

    /** Status slots of the own units at the bottom, and hp bars under the enemies. */
    public static void drawSlots(Graphics g) {
        if (!inBattle()) {
            return;
        }
        Fighter[] own = BattleManager.instance.ownTeam.units;
        g.fillRect(0, 272, 240, 48, 0xE0101828);
        for (int i = 0; i < own.length && i < 3; i++) {
            Fighter f = own[i];
            int x = i * 80 + 4;
            text(g, f.name, x, 276, f.alive ? TEXT : 0x808080, 9999);
            g.setColor(0xC0C0C0);
            GameView.drawString(g, String.valueOf(f.hp), x + 72, 276, 8);
            bar(g, x, 294, 72, f.hp, f.maxHp, 0x40D040);
            bar(g, x, 301, 72, f.mp, f.maxMp, 0x4080F0);
            bar(g, x, 308, 72, f.rage, f.maxRage, 0xF09030);
        }
        Fighter[] enemies = BattleManager.instance.enemyTeam.units;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                bar(g, enemies[i].mainSprite.posX - 15, enemies[i].mainSprite.posY + 4, 30, enemies[i].hp, enemies[i].maxHp, 0xE04040);
            }
        }
    }

    private static void drawCommands(Graphics g, int x) {
        panel(g, x, 40, 52, COMMANDS.length * LINE + 8);
        for (int i = 0; i < COMMANDS.length; i++) {
            if (i == commandIndex % COMMANDS.length) {
                g.fillRect(x + 2, 43 + i * LINE, 48, LINE, 0xFF3A5A9A);
            }
            text(g, COMMANDS[i], x + 10, 44 + i * LINE, TEXT, 9999);
        }
    }

    /**
     * While a side's turn starts (menuSlideStep 2 down to -1): the command menu slides in before the
     * party's turn and out before the enemies' (whose elapsed is one behind then).
     */
    public static void drawMenuItems(Graphics g) {
        renderFrame(g);
        drawSlots(g);
        int offset = (menuSlideStep + 1) * 20;
        boolean ours = BattleManager.instance.ownTeam.elapsed == BattleManager.instance.enemyTeam.elapsed;
        drawCommands(g, ours ? 4 - offset : offset - 56);
    }

    /** Command menu: returns the code Fighter.takeTurn acts on, -1 on cancel. */
    public static int runMainMenu() {
        Graphics g = gfx();
        GameView.clearAllInput();
        while (true) {
            renderFrame(g);
            drawSlots(g);
            drawCommands(g, 4);
            show();
            if (key(1 | 64)) {
                commandIndex = (commandIndex + COMMANDS.length - 1) % COMMANDS.length;
            } else if (key(16 | 4)) {
                commandIndex = (commandIndex + 1) % COMMANDS.length;
            } else if (key(OK)) {
                return COMMAND_CODES[commandIndex % COMMANDS.length];
            } else if (key(CANCEL)) {
                return -1;
            }
        }
    }

    /**
     * Picks min(max, units) different units with the arrows and confirm, in the order chosen;
     * null when cancelled, if cancel is allowed.
     */
    public static Fighter[] pickUnits(Fighter[] units, int max, boolean cancel) {
        Fighter[] picked = new Fighter[Math.min(max, units.length)];
        Graphics g = gfx();
        int cursor = 0;
        int n = 0;
        GameView.clearAllInput();
        while (n < picked.length) {
            renderFrame(g);
            drawSlots(g);
            for (int i = 0; i < units.length; i++) {
                boolean chosen = false;
                for (int j = 0; j < n; j++) {
                    chosen |= picked[j] == units[i];
                }
                Actor sprite = units[i].mainSprite;
                if (chosen || i == cursor && (frame & 2) == 0) {
                    marker(g, sprite.posX, sprite.posY - units[i].sizeHeight - 6, 1, chosen ? 0x90FF90 : HILITE);
                }
                if (i == cursor) {
                    g.setColor(TEXT);
                    GameView.drawString(g, units[i].name + " " + units[i].hp + "/" + units[i].maxHp, 120, 24, 1);
                }
            }
            show();
            if (key(1 | 64)) {
                cursor = (cursor + units.length - 1) % units.length;
            } else if (key(16 | 4)) {
                cursor = (cursor + 1) % units.length;
            } else if (key(OK)) {
                boolean again = false;
                for (int j = 0; j < n; j++) {
                    again |= picked[j] == units[cursor];
                }
                if (!again) {
                    picked[n++] = units[cursor];
                }
            } else if (cancel && key(CANCEL)) {
                return null;
            }
        }
        return picked;
    }

    /**
     * Item (mode 1) or skill (mode 2) list for hero; an entry hero.canPayCost(mode, ..) refuses
     * shows the reason and the list stays. null when cancelled.
     */
    public static UnitStats selectItem(UnitStats[] items, PlayerCharacter hero, int mode) {
        Graphics g = gfx();
        String[] rows = new String[items.length];
        String[] notes = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            rows[i] = mode == 1 ? items[i].name + " x" + items[i].lengthB : items[i].name;
            notes[i] = items[i].description;
        }
        for (int c = 0; (c = list(g, hero.name + (mode == 2 ? " 技能" : " 物品"), rows, c, notes, !inBattle())) >= 0; ) {
            if (hero.canPayCost(mode, items[c])) {
                return items[c];
            }
            showMessage(g, hero.lastFailReason, -1, 3);
        }
        return null;
    }

    /** The stat changes (PlayerCharacter.refreshStats order) of a level-up or a new piece. */
    public static void runStatsPanel(Graphics g, int[] diff, PlayerCharacter hero) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < diff.length && i < STAT_NAMES.length; i++) {
            if (diff[i] != 0) {
                sb.append(STAT_NAMES[i]).append(diff[i] > 0 ? " #+" : " #").append(diff[i]).append("%|");
            }
        }
        box(g, hero.name, sb.length() > 0 ? sb.toString() : "属性不变", -1, TEXT, -1, 0);
    }

    /** Battle UI state for a new battle. */
    public static void resetBattleUi() {
        caption = null;
        panelVisible = false;
        pulseFrames = 0;
        flashFrames = 0;
        commandIndex = 0;
    }

    /** Battle UI state dropped when a battle ends. */
    public static void releaseResources() {
        resetBattleUi();
        GameView.shakeFrames = 0;
    }

    /** A skill's black stage behind the units. */
    public static void setPanelVisible(boolean visible) {
        panelVisible = visible;
    }

    /** A skill's screen effect: shake, white flash, or both. */
    public static void startScreenEffect(boolean shake, boolean flash) {
        if (shake) {
            GameView.shakeFrames = 10;
        }
        if (flash) {
            flashFrames = 6;
        }
    }

    /** Tints every other battle frame with rgb for frames frames. */
    public static void setPulse(int frames, int rgb) {
        pulseFrames = frames;
        pulseColor = rgb;
    }

    /** The glyph row drawNumberRow draws. */
    public static char[] encodeText(String text) {
        return text.toCharArray();
    }

    /**
     * Floating battle number at x,y (anchor as GameView.drawString), outlined; font 1 is the large
     * font, gap extra pixels between glyphs. Gains are green, criticals yellow, dodges white,
     * damage red.
     */
    public static void drawNumberRow(int font, int gap, char[] glyphs, int x, int y, int anchor) {
        Graphics g = gfx();
        g.setFont(font > 0 ? GameView.largeFont : GameView.smallFont);
        String row = new String(glyphs);
        int w = g.getFont().measure(row) + gap * glyphs.length;
        x -= (anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w / 2 : 0;
        y -= (anchor & 0x20) != 0 ? 16 : (anchor & 2) != 0 ? 8 : 0;
        int color = row.indexOf('+') >= 0 ? 0x60FF60 : row.indexOf('暴') >= 0 ? 0xFFE040 : row.indexOf('闪') >= 0 ? 0xFFFFFF : 0xFF4040;
        for (int i = 0; i < glyphs.length; i++) {
            TextUtil.drawShadowText(g, String.valueOf(glyphs[i]), x, y, 0, color, 0);
            x += g.getFont().measureChar(glyphs[i]) + gap;
        }
        g.setFont(GameView.smallFont);
    }
}
