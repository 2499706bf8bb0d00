// Stand-in for the game's online leaderboard service (not the real server): keeps accounts and scores in memory and answers LeaderboardSync's four requests from that data.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /services/hybrid/{createAccount,login,reportStats,getLeaderBoard}; bodies and replies are
 * DataOutputStream data. Every reply starts with an int status: 0 = success, 1 = name taken,
 * 2 = wrong name or password, 3 = empty name or password, 7 = bad request (each followed by a
 * UTF message), 100 = unknown session token (followed by nothing).
 */
public class LeaderboardServer implements HttpHandler {
    static final int OK = 0, NAME_TAKEN = 1, LOGIN_FAILED = 2, EMPTY_FIELD = 3, BAD_REQUEST = 7, BAD_SESSION = 100;
    static final int MAX_ROWS = 5;

    static class Account {
        final String name, password;
        int games, points;
        final Map<Integer, Integer> best = new HashMap<Integer, Integer>(); // category -> best score
        Account(String name, String password) { this.name = name; this.password = password; }
        int total() { int sum = 0; for (int s : best.values()) sum += s; return sum; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by name
    private final Map<String, Account> sessions = new HashMap<String, Account>();       // by token
    private final SecureRandom random = new SecureRandom();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/hybrid/", new LeaderboardServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = start(port);
        System.out.println("LeaderboardServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = path.substring(path.lastIndexOf('/') + 1);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
            if (!"POST".equals(exchange.getRequestMethod())) throw new IOException("not POST");
            in.readUTF(); // game id
            in.readUTF(); // build number
            in.readUTF(); // MIDlet version
            synchronized (this) {
                if ("createAccount".equals(request)) createAccount(in, out);
                else if ("login".equals(request)) login(in, out);
                else if ("reportStats".equals(request)) reportStats(in, out);
                else if ("getLeaderBoard".equals(request)) getLeaderBoard(in, out);
                else throw new IOException("unknown request " + request);
            }
        } catch (IOException | RuntimeException malformed) {
            buffer.reset();
            out.writeInt(BAD_REQUEST);
            out.writeUTF("Bad request");
        }
        out.flush();
        byte[] reply = buffer.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    private void createAccount(DataInputStream in, DataOutputStream out) throws IOException {
        String name = in.readUTF(), password = in.readUTF();
        in.readUTF(); in.readUTF(); in.readUTF(); in.readUTF(); // language, locale, platform, "yes"
        if (name.trim().length() == 0 || password.length() == 0) {
            out.writeInt(EMPTY_FIELD);
            out.writeUTF("Name and password must not be empty");
        } else if (accounts.containsKey(name)) {
            out.writeInt(NAME_TAKEN);
            out.writeUTF("The name " + name + " is already taken");
        } else {
            accounts.put(name, new Account(name, password));
            out.writeInt(OK);
        }
    }

    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        String name = in.readUTF(), password = in.readUTF();
        in.readUTF(); // platform id
        Account account = accounts.get(name);
        if (account == null || !account.password.equals(password)) {
            out.writeInt(LOGIN_FAILED);
            out.writeUTF("Wrong name or password");
            return;
        }
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(token, account);
        out.writeInt(OK);
        out.writeUTF(token);
    }

    private void reportStats(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = sessions.get(in.readUTF());
        in.readInt(); // report count
        int games = in.readInt(), points = in.readInt();
        String json = in.readUTF();
        if (account == null) { out.writeInt(BAD_SESSION); return; }
        Map<Integer, Integer> reported = new HashMap<Integer, Integer>();
        for (int t = 0; ; t++) { // "T-<t>-C-0":[score] per category, until one is missing
            String key = "\"T-" + t + "-C-0\":[";
            int at = json.indexOf(key);
            if (at < 0) break;
            int from = at + key.length(), to = json.indexOf(']', from);
            reported.put(t, Integer.parseInt(json.substring(from, to).trim())); // bad number -> bad request
        }
        account.games += games;
        account.points += points;
        for (Map.Entry<Integer, Integer> e : reported.entrySet()) {
            Integer old = account.best.get(e.getKey());
            if (old == null || e.getValue() > old) account.best.put(e.getKey(), e.getValue());
        }
        out.writeInt(OK);
    }

    private void getLeaderBoard(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = sessions.get(in.readUTF());
        in.readInt(); in.readInt(); // constants 5 and 1
        int first = in.readInt(), last = in.readInt();
        if (account == null) { out.writeInt(BAD_SESSION); return; }
        if (first < 0 || last < first || last - first > 1000) throw new IOException("bad category range");
        out.writeInt(OK);
        out.writeUTF("Players: " + accounts.size());
        out.writeInt(account.games);
        out.writeInt(account.points);
        out.writeInt(accounts.size());
        out.writeInt(last - first + 1);
        for (int c = first; c <= last + 1; c++) {
            List<Account> ranked = new ArrayList<Account>();
            List<Integer> scores = new ArrayList<Integer>();
            for (Account a : accounts.values()) { // the table after the last category is the overall one
                Integer s = c <= last ? a.best.get(c) : Integer.valueOf(a.total());
                if (s != null && s > 0) insertSorted(ranked, scores, a, s);
            }
            int rows = Math.min(MAX_ROWS, ranked.size());
            out.writeBoolean(true);
            out.writeInt(rows);
            out.writeInt(3);
            out.writeInt(ranked.size());
            out.writeInt(ranked.indexOf(account) + 1); // 0 when unranked
            for (int r = 0; r < rows; r++) {
                out.writeUTF(String.valueOf(r + 1));
                out.writeUTF(ranked.get(r).name);
                out.writeUTF(String.valueOf(scores.get(r)));
            }
        }
        out.writeBoolean(false);
    }

    /** Keeps both lists ordered by score descending, then name ascending. */
    private static void insertSorted(List<Account> ranked, List<Integer> scores, Account a, int s) {
        int i = 0;
        while (i < ranked.size() && (scores.get(i) > s || (scores.get(i) == s && ranked.get(i).name.compareTo(a.name) < 0))) i++;
        ranked.add(i, a);
        scores.add(i, s);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) bytes.write(chunk, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
