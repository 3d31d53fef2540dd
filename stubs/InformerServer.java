/*
 * A small stand-in for the chat site's informer server, for running and testing the app here.
 *
 * Start: java stubs/InformerServer.java 8765   (listens on 127.0.0.1 at that port)
 * It answers shared/protocol.md at /informer (GET query string or POST form body, values in
 * windows-1251), and serves uploaded photos at /photo/NAME and /preview/NAME. Everything it says
 * comes from what it keeps in memory: users, sessions, chat lines, private messages and photos.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public class InformerServer {

    static final Charset CP = Charset.forName("windows-1251");
    static final int REFRESH_TIME = 10;      // seconds; the app pings it back
    static final int ALIVE = 15 * 60;        // a session, and "seen", last this long
    static final int CHAT_TAIL = 100, LASTME_TAIL = 50;
    // the birth month as the profile form sends it (a month_types entry): ru/en name prefixes
    static final String[][] MONTHS = {{"янв", "jan"}, {"фев", "feb"}, {"мар", "mar"}, {"апр", "apr"},
            {"май", "мая", "may"}, {"июн", "jun"}, {"июл", "jul"}, {"авг", "aug"}, {"сен", "sep"},
            {"окт", "oct"}, {"ноя", "nov"}, {"дек", "dec"}};

    static class User {
        int num; long regTime, lastJoin; int sex;
        String nick, email, pass, name, bdd = "", bdm = "", bdy = "", country = "", skype = "", icq = "",
                vk = "", phone = "", homepage = "", about = "";
    }
    // type: msg join quit priv; join/quit carry the text "-" (or a reason): the app reads a 6th field
    static class Line { int id; long time; String type, from, to, text; }
    static class Mail { int id; long time; String from, to, text; boolean unread = true, goneIn, goneOut; }
    static class Photo { int id, status = 1; String owner, name; byte[] bytes; }  // 1 active, 13 deleted
    static class Session { String nick; long touched; }

    static final Map<String, User> users = new HashMap<>();          // by lower-cased nick
    static final List<Line> chat = new ArrayList<>();
    static final List<Mail> mail = new ArrayList<>();
    static final Map<String, Photo> photos = new LinkedHashMap<>();  // by file name, upload order
    static final Map<String, Session> sessions = new HashMap<>();    // by hash
    static final Map<String, Long> seen = new HashMap<>();           // nick -> unix seconds
    static int lastLine, lastMail, lastPhoto;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/informer", InformerServer::informer);
        server.createContext("/photo/", x -> image(x, "/photo/"));
        server.createContext("/preview/", x -> image(x, "/preview/"));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("informer stand-in on http://127.0.0.1:" + port + "/informer");
    }

    // ---- HTTP ----

    static void informer(HttpExchange x) throws IOException {
        try (x) {
            if (!x.getRequestURI().getPath().equals("/informer")) {
                reply(x, 404, "text/plain", "ERR\tnot found".getBytes(CP));
                return;
            }
            Map<String, String> p = new HashMap<>();
            byte[] body = x.getRequestBody().readAllBytes(), file = null;
            String answer;
            try {
                form(x.getRequestURI().getRawQuery(), p);
                String type = x.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) file = filePart(body, type);
                else form(new String(body, StandardCharsets.ISO_8859_1), p);
                answer = answer(p, file);
            } catch (IllegalArgumentException e) {  // a malformed %-escape
                answer = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(x, 500, "text/plain", ("ERR\t" + e).getBytes(CP));
                return;
            }
            if (answer == null) reply(x, 400, "text/plain", "ERR\tbad request".getBytes(CP));
            else reply(x, 200, "text/plain; charset=windows-1251", answer.getBytes(CP));
        }
    }

    static void image(HttpExchange x, String prefix) throws IOException {
        try (x) {
            Photo ph;
            synchronized (InformerServer.class) { ph = photos.get(x.getRequestURI().getPath().substring(prefix.length())); }
            if (ph == null) reply(x, 404, "text/plain", "ERR\tno such photo".getBytes(CP));
            else reply(x, 200, "image/jpeg", ph.bytes);  // the preview is the same bytes
        }
    }

    static void reply(HttpExchange x, int code, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(URLDecoder.decode(pair, CP), "");
            else into.put(URLDecoder.decode(pair.substring(0, eq), CP), URLDecoder.decode(pair.substring(eq + 1), CP));
        }
    }

    // the bytes of the single part of a multipart/form-data body
    static byte[] filePart(byte[] body, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        int start = find(body, boundary.getBytes(CP), 0);
        if (start < 0) return null;
        int data = find(body, "\r\n\r\n".getBytes(CP), start);
        if (data < 0) return null;
        data += 4;
        int end = find(body, ("\r\n" + boundary).getBytes(CP), data);
        if (end < 0) return null;
        byte[] bytes = new byte[end - data];
        System.arraycopy(body, data, bytes, 0, bytes.length);
        return bytes;
    }

    static int find(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- the protocol ----

    static synchronized String answer(Map<String, String> p, byte[] file) {
        expireSessions();
        List<String> out = new ArrayList<>();
        out.add("REFRESH_TIME\t" + REFRESH_TIME);
        out.add("SERVER_STATUS\t1");
        String c = p.getOrDefault("c", "");
        switch (c) {
            case "checkpass" -> checkpass(p, out);
            case "sessionstart" -> sessionstart(p, out);
            case "ping" -> ping(p);
            case "sessionend" -> sessionend(p);
            case "chatstream" -> chatstream(p, out);
            case "send" -> send(p, out);
            case "sendto" -> sendto(p, out);
            case "lastme" -> lastme(p, out);
            case "messages" -> messages(p, out);
            case "messagedelete" -> messagedelete(p, out);
            case "regcheck" -> regcheck(p, out);
            case "register" -> register(p, out);
            case "savecheck" -> savecheck(p, out);
            case "saveuser" -> saveuser(p, out);
            case "uinfo" -> uinfo(p, out);
            case "photo" -> photo(p, out);
            case "photolist" -> photolist(p, out);
            case "photoupload" -> photoupload(p, file, out);
            case "photodelete" -> photodelete(p, out);
            case "birthday" -> birthday(out);
            case "userlist" -> userlist(out);
            default -> { return null; }
        }
        return String.join("\n", out);
    }

    static void checkpass(Map<String, String> p, List<String> out) {
        String err = check(p.get("user_login"), p.get("user_password"));
        out.add("CHECK_PASS\t" + (err == null ? 1 : 0));
        if (err != null) out.add("CHECK_TEXT\t" + err);
    }

    static void sessionstart(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        out.add("SESSION_STATUS\t" + (err == null ? 1 : 0));
        if (err != null) { out.add("SESSION_ERROR\t" + err); return; }
        User me = user(p.get("ul"));
        if (!inChat(me.nick)) addLine("join", me.nick, null, "-");
        Session s = new Session();
        s.nick = me.nick;
        s.touched = now();
        byte[] seed = new byte[16];
        random.nextBytes(seed);
        String hash = hex(seed);
        sessions.put(hash, s);
        me.lastJoin = now();
        out.add("SESSION_HASH\t" + hash);
        out.add("SESSION_USERNUM\t" + me.num);
    }

    static void ping(Map<String, String> p) {
        Session s = sessions.get(p.getOrDefault("s", ""));
        if (s != null) { s.touched = now(); seen.put(s.nick, now()); }
    }

    static void sessionend(Map<String, String> p) {
        Session s = sessions.remove(p.getOrDefault("s", ""));
        if (s != null && !inChat(s.nick)) addLine("quit", s.nick, null, "-");
    }

    static void chatstream(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        User me = user(p.get("ul"));
        Session s = sessions.get(p.getOrDefault("s", ""));
        if (err == null && (s == null || !s.nick.equals(me.nick))) err = "Сессия окончена, войдите снова";
        out.add("MESSAGES_STATUS\t" + (err == null ? "OK" : err));
        out.add("USER_COUNT\t" + chatNicks().size());
        if (err != null) return;
        s.touched = now();
        int lid = number(p.get("lid"));
        List<String> lines = new ArrayList<>();
        for (Line l : chat) {
            String m = l.id > lid ? message(l, me, "smiles.example") : null;
            if (m != null) lines.add(m);
        }
        out.addAll(lines.subList(Math.max(0, lines.size() - CHAT_TAIL), lines.size()));
    }

    static void send(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        User me = user(p.get("ul"));
        Session s = sessions.get(p.getOrDefault("s", ""));
        String text = clean(p.get("tt"));
        if (err == null && (s == null || !s.nick.equals(me.nick))) err = "Вы не в чате";
        if (err == null && text.isEmpty()) err = "Пустое сообщение";
        if (err == null) { s.touched = now(); addLine("msg", me.nick, null, text); }
        out.add("SEND_STATUS\t" + (err == null ? "Отправлено" : err));
    }

    static void sendto(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        User me = user(p.get("ul")), to = user(p.get("nt"));
        String text = clean(p.get("tt"));
        if (err == null && to == null) err = "Нет такого пользователя: " + clean(p.get("nt"));
        if (err == null && text.isEmpty()) err = "Пустое сообщение";
        if (err == null) {
            Mail m = new Mail();
            m.id = ++lastMail; m.time = now(); m.from = me.nick; m.to = to.nick; m.text = text;
            mail.add(m);
            addLine("priv", me.nick, to.nick, text);
        }
        out.add("SEND_STATUS\t" + (err == null ? "Сообщение для " + to.nick + " отправлено" : err));
    }

    static void lastme(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        out.add("MESSAGES_STATUS\t" + (err == null ? "OK" : err));
        if (err != null) return;
        User me = user(p.get("ul"));
        String lower = me.nick.toLowerCase(Locale.ROOT);
        List<String> lines = new ArrayList<>();
        for (Line l : chat) {
            boolean mine = l.type.equals("priv")
                    || l.type.equals("msg") && !l.from.equals(me.nick) && l.text.toLowerCase(Locale.ROOT).contains(lower);
            String m = mine ? message(l, me, "chat.example") : null;
            if (m != null) lines.add(m);
        }
        out.addAll(lines.subList(Math.max(0, lines.size() - LASTME_TAIL), lines.size()));
    }

    static void messages(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        if (err != null) { out.add("MESSAGES_STATUS\t" + err); return; }
        User me = user(p.get("ul"));
        boolean in = !"out".equals(p.get("type"));
        List<Mail> box = box(me, in);
        int unread = 0;
        for (Mail m : box) if (m.unread) unread++;
        out.add("MESSAGES_STATUS\t" + (in ? "Входящие: " + box.size() + ", новых " + unread
                                          : "Исходящие: " + box.size()));
        for (int i = box.size() - 1; i >= 0; i--) {  // newest first
            Mail m = box.get(i);
            out.add("MESSAGE\t" + m.id + "\t" + m.time + "\t" + (m.unread ? 1 : 0) + "\t" + (in ? m.from : m.to)
                    + "\t" + html(m.text, "messenger.example"));
            if (in) m.unread = false;
        }
    }

    static void messagedelete(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        if (err != null) { out.add("DELETE_STATUS\t" + err); return; }
        boolean in = !"out".equals(p.get("type"));
        int id = number(p.get("mesid")), count = 0;
        for (Mail m : box(user(p.get("ul")), in)) {
            if (id != 0 && m.id != id) continue;
            if (in) m.goneIn = true; else m.goneOut = true;
            count++;
        }
        out.add("DELETE_STATUS\t" + (count == 0 ? "Сообщение не найдено" : "Удалено: " + count));
    }

    static void regcheck(Map<String, String> p, List<String> out) {
        String err = regError(clean(p.get("nick")), clean(p.get("email")));
        out.add("REG_STATUS\t" + (err == null ? 0 : 1));
        if (err != null) out.add("REG_ERROR\t" + err);
    }

    static void register(Map<String, String> p, List<String> out) {
        String nick = clean(p.get("nick")), email = clean(p.get("email")), pass = password(p.get("passwd"));
        String err = regError(nick, email);
        if (err == null && pass.isEmpty()) err = "Пароль не задан";
        out.add("REG_STATUS\t" + (err == null ? 0 : 1));
        if (err != null) { out.add("REG_ERROR\t" + err); return; }
        User u = new User();
        u.num = users.size() + 1; u.regTime = now();
        u.nick = nick; u.email = email; u.pass = pass;
        u.name = clean(p.get("name")); u.sex = sex(p.get("sex"));
        users.put(nick.toLowerCase(Locale.ROOT), u);
    }

    static String regError(String nick, String email) {
        if (!nick.matches("[\\p{L}\\p{N}_.\\-]{2,16}")) return "Ник: от 2 до 16 букв, цифр, знаков _ . -";
        if (user(nick) != null) return "Ник " + nick + " уже занят";
        if (byEmail(email) != null) return "Адрес " + email + " уже зарегистрирован";
        return null;
    }

    static void savecheck(Map<String, String> p, List<String> out) {
        String err = saveError(user(p.get("nick")), clean(p.get("email")));
        out.add("SAVE_STATUS\t" + (err == null ? 0 : 1));
        if (err != null) out.add("SAVE_ERROR\t" + err);
    }

    static void saveuser(Map<String, String> p, List<String> out) {
        User u = user(p.get("nick"));
        String email = clean(p.get("email"));
        String err = saveError(u, email);
        if (err == null) err = check(u.nick, p.get("passwd"));
        out.add("SAVE_STATUS\t" + (err == null ? 0 : 1));
        if (err != null) { out.add("SAVE_ERROR\t" + err); return; }
        String pass = password(p.get("newpasswd"));
        if (!pass.isEmpty()) u.pass = pass;
        u.email = email; u.name = clean(p.get("name")); u.sex = sex(p.get("sex"));
        u.bdd = clean(p.get("bdd")); u.bdm = clean(p.get("bdm")); u.bdy = clean(p.get("bdy"));
        u.country = clean(p.get("country")); u.skype = clean(p.get("skype")); u.icq = clean(p.get("icq"));
        u.vk = clean(p.get("vk")); u.phone = clean(p.get("phone")); u.homepage = clean(p.get("homepage"));
        u.about = clean(p.get("about"));
    }

    static String saveError(User u, String email) {
        if (u == null) return "Нет такого пользователя";
        User other = byEmail(email);
        if (other != null && other != u) return "Адрес " + email + " уже у другого пользователя";
        return null;
    }

    static void uinfo(Map<String, String> p, List<String> out) {
        User u = user(p.get("n"));
        if (u == null) { out.add("USER_NOT_FOUND\t" + clean(p.get("n"))); return; }
        List<Photo> active = photos(u, true);
        int day = number(u.bdd), year = number(u.bdy);
        field(out, "USER_INFO", u.nick + (inChat(u.nick) ? " (в чате)" : ""));
        field(out, "USER_NICK", u.nick);
        field(out, "USER_NAME", u.name);
        field(out, "USER_SEX", String.valueOf(u.sex + 1));
        field(out, "USER_BIRTH_D", day > 0 ? String.valueOf(day) : "");
        field(out, "USER_BIRTH_M", month(u.bdm) > 0 ? u.bdm : "");
        field(out, "USER_BIRTH_Y", year > 0 ? String.valueOf(year) : "");
        field(out, "USER_LOCATION", u.country);
        field(out, "USER_ICQ", u.icq);
        field(out, "USER_SKYPE", u.skype);
        field(out, "USER_PHONE", u.phone);
        field(out, "USER_HOMEPAGE", u.homepage);
        // profileActivity strips this prefix again; userinfo shows it as a link
        field(out, "USER_VK", u.vk.matches("\\d+") ? "http://vk.com/id" + u.vk : u.vk);
        field(out, "USER_ABOUT", u.about);
        field(out, "USER_EMAIL", u.email);
        field(out, "USER_XEMAIL", u.email);
        field(out, "USER_REG_TIME", String.valueOf(u.regTime));
        field(out, "USER_LAST_JOIN", u.lastJoin > 0 ? String.valueOf(u.lastJoin) : "");
        field(out, "USER_PHOTO_COUNT", String.valueOf(active.size()));
        field(out, "USER_THUMB_ID", active.isEmpty() ? "" : active.get(0).name);
    }

    static void photo(Map<String, String> p, List<String> out) {
        User u = user(p.get("n"));
        List<Photo> active = u == null ? List.of() : photos(u, true);
        if (active.isEmpty()) return;
        int next = 0;
        for (int i = 0; i < active.size(); i++) if (active.get(i).name.equals(p.get("was"))) next = (i + 1) % active.size();
        out.add("USER_THUMB_ID\t" + active.get(next).name);
    }

    static void photolist(Map<String, String> p, List<String> out) {
        User u = user(p.get("n"));
        if (u == null) { out.add("USER_NOT_FOUND\t" + clean(p.get("n"))); return; }
        out.add("USER_PHOTO_COUNT\t" + photos(u, true).size());
        for (Photo ph : photos(u, false)) out.add("USER_THUMB_ID\t" + ph.id + " " + ph.status + " " + ph.name);
    }

    static void photoupload(Map<String, String> p, byte[] file, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        if (err == null && (file == null || file.length == 0)) err = "Файл не получен";
        if (err == null) {
            long t = now();
            while (photos.containsKey(t + ".jpg")) t++;  // names are unique: the server serves them by name
            Photo ph = new Photo();
            ph.id = ++lastPhoto; ph.owner = user(p.get("ul")).nick; ph.name = t + ".jpg"; ph.bytes = file;
            photos.put(ph.name, ph);
        }
        out.add("PHOTO_STATUS\t" + (err == null ? "Фото загружено" : err));
    }

    static void photodelete(Map<String, String> p, List<String> out) {
        String err = check(p.get("ul"), p.get("up"));
        Photo found = null;
        if (err == null) {
            for (Photo ph : photos(user(p.get("ul")), false)) if (ph.id == number(p.get("photo_id"))) found = ph;
            if (found == null || found.status == 13) err = "Фото не найдено";
        }
        if (err == null) found.status = 13;
        out.add("PHOTO_STATUS\t" + (err == null ? "Фото удалено" : err));
    }

    static void birthday(List<String> out) {
        out.add("TODAY\t" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        TreeSet<String> born = bornToday();
        if (!born.isEmpty()) out.add("BIRTH_LIST\t" + String.join(" ", born));  // birthdaysActivity needs a value
    }

    static void userlist(List<String> out) {
        TreeSet<String> online = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Long> e : seen.entrySet()) if (now() - e.getValue() <= ALIVE) online.add(e.getKey());
        online.addAll(chatNicks());
        List<String> sexes = new ArrayList<>(), types = new ArrayList<>();
        for (String nick : online) {
            sexes.add(String.valueOf(user(nick).sex + 1));
            types.add(inChat(nick) ? "1" : "0");
        }
        out.add("USER_COUNT\t" + chatNicks().size());  // shown after "В чате:", as chatstream's
        if (!online.isEmpty()) {
            out.add("USER_LIST\t" + String.join(" ", online));
            out.add("USER_LIST_SEX\t" + String.join(" ", sexes));
            out.add("USER_TYPE_LIST\t" + String.join(" ", types));
        }
        TreeSet<String> born = bornToday();
        if (!born.isEmpty()) out.add("BIRTH_LIST\t" + String.join(" ", born));
    }

    // ---- state helpers ----

    static long now() { return System.currentTimeMillis() / 1000; }

    static User user(String nick) { return nick == null ? null : users.get(clean(nick).toLowerCase(Locale.ROOT)); }

    static User byEmail(String email) {
        for (User u : users.values()) if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // null when nick and md5 of the lower-cased password match; marks the user as seen
    static String check(String nick, String md5) {
        User u = user(nick);
        if (u == null) return "Нет такого пользователя";
        if (!md5(u.pass).equalsIgnoreCase(clean(md5))) return "Неверный пароль";
        seen.put(u.nick, now());
        return null;
    }

    static boolean inChat(String nick) { return chatNicks().contains(nick); }

    static TreeSet<String> chatNicks() {
        TreeSet<String> nicks = new TreeSet<>();
        for (Session s : sessions.values()) nicks.add(s.nick);
        return nicks;
    }

    // sessions not polled for ALIVE seconds end; the user leaves the chat
    static void expireSessions() {
        List<String> gone = new ArrayList<>();
        sessions.values().removeIf(s -> {
            boolean old = now() - s.touched > ALIVE;
            if (old) gone.add(s.nick);
            return old;
        });
        for (String nick : new TreeSet<>(gone)) if (!inChat(nick)) addLine("quit", nick, null, "тайм-аут");
    }

    static void addLine(String type, String from, String to, String text) {
        Line l = new Line();
        l.id = ++lastLine; l.time = now(); l.type = type; l.from = from; l.to = to; l.text = text;
        chat.add(l);
    }

    // a chat line as this user sees it, or null when it is someone else's private line
    static String message(Line l, User me, String host) {
        String type = l.type, from = l.from;
        if (type.equals("priv")) {
            if (l.to.equals(me.nick)) type = "priv";
            else if (l.from.equals(me.nick)) { type = "privme"; from = l.to; }
            else return null;
        }
        return "MESSAGE\t" + l.id + "\t" + l.time + "\t" + type + "\t" + from + "\t" + html(l.text, host);
    }

    static List<Mail> box(User me, boolean in) {
        List<Mail> box = new ArrayList<>();
        for (Mail m : mail) if (in ? m.to.equals(me.nick) && !m.goneIn : m.from.equals(me.nick) && !m.goneOut) box.add(m);
        return box;
    }

    static List<Photo> photos(User u, boolean activeOnly) {
        List<Photo> list = new ArrayList<>();
        for (Photo ph : photos.values()) if (ph.owner.equals(u.nick) && (!activeOnly || ph.status == 1)) list.add(ph);
        return list;
    }

    static TreeSet<String> bornToday() {
        LocalDate today = LocalDate.now();
        TreeSet<String> born = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (User u : users.values())
            if (number(u.bdd) == today.getDayOfMonth() && month(u.bdm) == today.getMonthValue()) born.add(u.nick);
        return born;
    }

    // ---- text helpers ----

    // 1..12 for a month name (or number) as the form sends it, 0 for the placeholder
    static int month(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        if (s.matches("\\d{1,2}")) { int m = Integer.parseInt(s); return m <= 12 ? m : 0; }
        for (int i = 0; i < MONTHS.length; i++) for (String prefix : MONTHS[i]) if (s.startsWith(prefix)) return i + 1;
        return 0;
    }

    static int number(String s) {
        try { return Integer.parseInt(clean(s)); } catch (NumberFormatException e) { return 0; }
    }

    static int sex(String s) { int n = number(s); return n >= 0 && n <= 2 ? n : 0; }

    // user text on one line: tabs and line breaks would break the answer's fields
    static String clean(String s) { return s == null ? "" : s.replaceAll("[\\t\\r\\n]+", " ").trim(); }

    // register's passwd and saveuser's newpasswd: URL-safe Base64 of windows-1251 bytes
    static String password(String b64) {
        if (b64 == null) return "";
        try { return new String(Base64.getUrlDecoder().decode(b64.replaceAll("\\s", "")), CP).trim(); }
        catch (IllegalArgumentException e) { return ""; }
    }

    static String html(String text, String host) {
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return s.replaceAll("\\*0(\\d+)", "<img src=http://" + host + "/im/sm1/$1.gif>");
    }

    static void field(List<String> out, String name, String value) { if (!value.isEmpty()) out.add(name + "\t" + value); }

    static String md5(String password) {
        try { return hex(MessageDigest.getInstance("MD5").digest(password.toLowerCase(Locale.ROOT).getBytes(CP))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
