/*
 * Stands for the app's own book server (http://reader.example/... and http://books.example/reader/...),
 * which cannot be had: a small working replacement on com.sun.net.httpserver. Every answer is built
 * from stubs/server/catalog.txt (shelves, books, the account), the text files under stubs/server/books/
 * and the request; registrations, payments and purchases are kept while it runs. Image pages, PDF pages,
 * covers and the update apk (a zip not signed like the app) are made from the catalog on request.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class BookServer implements HttpHandler {
	private static final String HOST = "http://reader.example";
	private static final String SHELF_URL = HOST + "/PMReader/amfphp/services/root/epub_shelf_iPad.php?id=";
	private static boolean started;

	static class Book {
		String id, type, name, description, chapinfo;
		List<String> shelves;
		double price;
		int pages, added, sales;
	}

	static class Account {
		String email, password, name, uid;
		double money;
		Set<String> bought = new LinkedHashSet<String>();
	}

	private final File dir;
	private final Map<String, String[]> shelves = new LinkedHashMap<String, String[]>(); // id -> {parent, name}
	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, byte[]> made = new HashMap<String, byte[]>();

	public BookServer(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("shelf")) {
				shelves.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("book")) {
				Book b = new Book();
				b.id = f[1];
				b.shelves = Arrays.asList(f[2].split(","));
				b.type = f[3];
				b.price = Double.parseDouble(f[4]);
				b.pages = Integer.parseInt(f[5]);
				b.added = Integer.parseInt(f[6]);
				b.sales = Integer.parseInt(f[7]);
				b.name = f[8];
				b.description = f[9];
				b.chapinfo = f[10];
				books.put(b.id, b);
			} else if (f[0].equals("account")) {
				Account a = addAccount(f[1], f[2], f[3]);
				a.money = Double.parseDouble(f[4]);
				a.bought.addAll(Arrays.asList(f[5].split(",")));
			}
		}
	}

	/** Starts the server once per JVM on 127.0.0.1:80; a port already taken (by another class loader of this JVM) is a no-op. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new BookServer(new File(System.getProperty("bookserver.dir", "stubs/server"))));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} catch (BindException e) {
			// already served
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		started = true;
	}

	public static void main(String[] args) {
		start();
		System.out.println("BookServer on 127.0.0.1:80, version " + System.getProperty("bookserver.version", "1.03"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			synchronized (this) {
				String query = exchange.getRequestURI().getRawQuery();
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body = answer(exchange.getRequestURI().getPath(), query == null ? "" : query, form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = null;
		}
		// null: unknown or refused (the app's HttpConnent then reads "NO"); an empty answer has no body
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** The fields of a query or of a form body ("a=1&b=2"). */
	private static Map<String, String> fields(String query) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	private byte[] answer(String path, String query, String form) throws IOException {
		Map<String, String> q = fields(query);
		String file = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/PMReader/books/")) {
			return bookFile(path.substring("/PMReader/books/".length()));
		} else if (path.startsWith("/PMReader/covers/")) {
			Book b = books.get(file.substring(0, file.length() - 4));
			return b == null ? null : image(b, 0, 120, 160, "png", "No." + b.id);
		} else if (path.startsWith("/epub/apk/")) {
			return apk();
		}
		String xml;
		if (file.equals("epub_twocate_iPad.php")) {
			xml = q.containsKey("onecate_id") ? shelfList(q.get("onecate_id")) : null;
		} else if (file.equals("epub_shelf_iPad.php")) {
			String id = q.get("id");
			xml = !shelves.containsKey(id) ? null : hasShelves(id) ? shelfList(id) : bookList(booksOn(id), "Zfb_price");
		} else if (file.equals("epub_findBooksbyRank_iPad.php")) {
			List<Book> list = new ArrayList<Book>(books.values());
			list.sort("3".equals(q.get("order")) ? Comparator.comparingInt((Book b) -> -b.added)
					: Comparator.comparingInt((Book b) -> -b.sales));
			int top = q.containsKey("top") ? Integer.parseInt(q.get("top")) : 10;
			xml = bookList(list.subList(0, Math.min(top, list.size())), "Zfb_price");
		} else if (file.equals("epub_search_iPad.php")) {
			List<Book> list = new ArrayList<Book>();
			String key = q.containsKey("keyword") ? q.get("keyword").toLowerCase(Locale.ROOT) : "";
			for (Book b : books.values()) {
				if (b.name.toLowerCase(Locale.ROOT).contains(key)) {
					list.add(b);
				}
			}
			xml = bookList(list, "Price");
		} else if (file.equals("sucess_android.php")) {
			xml = account(q.get("action"), q, fields(form));
		} else if (file.equals("pay_record.php")) {
			xml = payRecord(q.get("act"), accounts.get(q.get("user_id")), q.get("pmid"));
		} else {
			xml = null;
		}
		return xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
	}

	private boolean hasShelves(String parent) {
		for (String[] s : shelves.values()) {
			if (s[0].equals(parent)) {
				return true;
			}
		}
		return false;
	}

	private List<Book> booksOn(String shelf) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : books.values()) {
			if (b.shelves.contains(shelf)) {
				list.add(b);
			}
		}
		return list;
	}

	/** The first book on a shelf or in its issues: its cover is the shelf's image. */
	private Book firstBook(String shelf) {
		List<Book> list = booksOn(shelf);
		for (Map.Entry<String, String[]> s : shelves.entrySet()) {
			Book b = list.isEmpty() && s.getValue()[0].equals(shelf) ? firstBook(s.getKey()) : null;
			if (b != null) {
				list.add(b);
			}
		}
		return list.isEmpty() ? null : list.get(0);
	}

	private String shelfList(String parent) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Bookshelfs>\n");
		for (Map.Entry<String, String[]> s : shelves.entrySet()) {
			if (s.getValue()[0].equals(parent)) {
				int count = booksOn(s.getKey()).size();
				for (String[] t : shelves.values()) {
					count += t[0].equals(s.getKey()) ? 1 : 0;
				}
				Book first = firstBook(s.getKey());
				sb.append("<Bookshelf>\n").append(tag("BookshelfName", s.getValue()[1]))
						.append(tag("BookshelfURL", SHELF_URL + s.getKey()))
						.append(tag("BookshelfImage", first == null ? "" : cover(first)))
						.append(tag("BookCounts", count)).append("</Bookshelf>\n");
			}
		}
		return sb.append("</Bookshelfs>\n").toString();
	}

	private String bookList(List<Book> list, String priceTag) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Books>\n");
		for (Book b : list) {
			sb.append("<Book>\n").append(tag("Bookname", b.name)).append(tag("Bigimg", cover(b)))
					.append(tag("Description", b.description)).append(tag("Bookid", b.id)).append(tag("State", b.type))
					.append(tag(priceTag, money(b.price))).append(tag("ChapterNO", b.pages)).append("</Book>\n");
		}
		return sb.append("</Books>\n").toString();
	}

	private static String cover(Book b) {
		return HOST + "/PMReader/covers/" + b.id + ".png";
	}

	private static String tag(String name, Object value) {
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">\n";
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private Account addAccount(String email, String password, String name) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.name = name;
		a.uid = String.valueOf(accounts.size() + 1);
		accounts.put(email, a);
		return a;
	}

	/** Passwords are read from the form body of a POST only; the other fields from the query or the body. */
	private String account(String action, Map<String, String> q, Map<String, String> form) {
		String email = q.containsKey("email") ? q.get("email") : form.get("email");
		Account a = email == null ? null : accounts.get(email);
		if ("getversion".equals(action)) {
			String version = System.getProperty("bookserver.version", "1.03");
			return "{\"version\":" + json(version) + ",\"downloadurl\":" + json(HOST + "/epub/apk/mogen_" + version + ".apk") + "}";
		} else if ("reg".equals(action)) {
			String password = form.get("password");
			if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
				return "0";
			} else if (a != null) {
				return "-2";
			}
			addAccount(email, password, email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
			return "1";
		} else if ("login".equals(action)) {
			if (a == null || !a.password.equals(form.get("pass"))) {
				return "#";
			}
			return "{\"name\":" + json(a.name) + ",\"uid\":" + json(a.uid) + ",\"email\":" + json(a.email)
					+ ",\"money\":" + json(money(a.money)) + "}";
		} else if ("info".equals(action)) {
			return a == null ? null : money(a.money);
		} else if ("pay".equals(action)) {
			double pay = Double.parseDouble(q.get("pay"));
			if (a == null || pay <= 0 || pay > a.money) {
				return null;
			}
			a.money -= pay;
			return money(a.money);
		}
		return null;
	}

	private String payRecord(String act, Account a, String bookid) {
		if (a == null) {
			return null;
		} else if ("add".equals(act)) {
			if (!books.containsKey(bookid)) {
				return "0";
			}
			if (a.bought.add(bookid)) {
				books.get(bookid).sales++;
			}
			return "1";
		} else if ("list".equals(act)) {
			// GetAllBuyBook cannot parse an empty array: no purchases give an empty answer
			StringBuilder sb = new StringBuilder();
			for (String id : a.bought) {
				sb.append(sb.length() == 0 ? "[" : ",").append(json(id));
			}
			return sb.length() == 0 ? "" : sb.append("]").toString();
		}
		return null;
	}

	/** A book's file by the path it has under the device's book folder: "<id>/<relative path>". */
	private byte[] bookFile(String path) throws IOException {
		String[] p = path.split("/", 2);
		Book b = books.get(p[0]);
		if (b == null || p.length < 2) {
			return null;
		} else if (p[1].equals("Info/ChapInfo.info")) {
			return b.chapinfo.isEmpty() ? null : b.chapinfo.getBytes(StandardCharsets.UTF_8);
		}
		File f = new File(dir, "books/" + path);
		if (f.isFile()) {
			return Files.readAllBytes(f.toPath());
		}
		Matcher m = Pattern.compile(b.id + "_(\\d+)").matcher(p[1]);
		if (b.type.equals("1") || !m.matches() || Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > b.pages) {
			return null;
		}
		int n = Integer.parseInt(m.group(1));
		String label = b.id + "  " + n + "/" + b.pages;
		return b.type.equals("5") ? pdf(b, n, label) : image(b, n, 300, 400, b.type.equals("2") ? "jpg" : "png", label);
	}

	private static Color color(Book b, int page) {
		return Color.getHSBColor((Integer.parseInt(b.id) * 0.17f + page * 0.07f) % 1f, 0.45f, 0.9f);
	}

	/** A page or cover: the book's colour (shifting with the page) and its label. */
	private byte[] image(Book b, int page, int w, int h, String format, String label) throws IOException {
		String key = b.id + "/" + page + "." + format;
		if (!made.containsKey(key)) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(color(b, page));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.WHITE);
			g.fillRect(w / 10, h * 2 / 5, w * 4 / 5, h / 5);
			try {
				g.setColor(Color.BLACK);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 16));
				g.drawString(label, w / 8, h / 2 + h / 40);
			} catch (Throwable e) {
				// no fonts on this machine: the page keeps its colours
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			made.put(key, out.toByteArray());
		}
		return made.get(key);
	}

	/** A one-page PDF holding the page's colour and label. */
	private byte[] pdf(Book b, int page, String label) throws IOException {
		String key = b.id + "/" + page + ".pdf";
		if (!made.containsKey(key)) {
			PDDocument doc = new PDDocument();
			PDPage pdfPage = new PDPage(new PDRectangle(300, 400));
			doc.addPage(pdfPage);
			PDPageContentStream cs = new PDPageContentStream(doc, pdfPage);
			cs.setNonStrokingColor(color(b, page));
			cs.addRect(0, 0, 300, 400);
			cs.fill();
			cs.beginText();
			cs.setNonStrokingColor(Color.BLACK);
			cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 28);
			cs.newLineAtOffset(40, 190);
			cs.showText(label);
			cs.endText();
			cs.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			doc.close();
			made.put(key, out.toByteArray());
		}
		return made.get(key);
	}

	/** The update: a zip named like an apk, with a manifest of the version the server reports, and not signed. */
	private byte[] apk() throws IOException {
		String version = System.getProperty("bookserver.version", "1.03");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.setLevel(0);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(("<manifest package=\"com.lorribex.mogen.activity\" versionName=\"" + version + "\"/>\n")
				.getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(new byte[8192]);
		zip.close();
		return out.toByteArray();
	}
}
