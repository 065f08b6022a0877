/*
 * STAND-IN, not the real device: a plain stand-in for the Velograph II ultrasonic flaw detector, so
 * that the app can be run and tested without one. It speaks the app's wire protocol (read request
 * 04, write request 03, reply 05, acknowledge 0x85, FCS-16 at the end) over UDP on 127.0.0.1
 * (Wi-Fi, one packet a datagram) and over a byte stream in HDLC frames (Bluetooth, USB). It keeps
 * its own parameter image in the layout DeviceParams.FromArray reads, its numbered stored
 * settings, and computes each echo frame from its parameters and a simulated test object. It
 * sends its device number and no key. The physics is deliberately plain.
 *
 * Start: java -cp target/classes:target/test-classes standin.VelographStandIn [--port N] [object]
 * object: a preset (so3, v2, so2, v2hole, flaw, plate<mm>) and/or tokens c=<m/s> tpr=<us one way>
 * a=<probe angle deg> <path mm>:<strength> h<depth mm>/<radius mm>:<strength>. Each line typed on
 * standard input sets a new object (the probe moved to another block).
 */
package standin;

import com.syvador.velograph_ii.FCS16Calculator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VelographStandIn {
	public static final int DEFAULT_PORT = 2000;
	// 979 bytes of the fixed part, 3 of the AWS block, 27 of the DGS block (par_version 6)
	static final int IMAGE_LEN = 1009, AWS = 979, DGS = 982;
	static final int US = 14, US_LEN = 85, CURR_BEGR = 186, CURR_ENDR = 188, CURR_STEP = 190,
			CURR_US = 191, REJ_OSC = 192, CURR_PVRCH = 193, CURR_STROB = 194, CURR_GEN = 195, CURR_NPARAM = 198, ARK = 200, THICK = 976;
	static final double PULSE_HALF_WIDTH = 0.4, BANG = 20, BANG_DECAY = 1.0;	// us, amplitude at 0 dB, us
	static final Map<String, String> PRESETS = Map.of(
			"so3", "c=3240 tpr=5 a=65 55:16 165:4",
			"v2", "c=3240 tpr=5 a=65 50:16 125:5",
			"so2", "c=3240 tpr=5 a=65 h44/3:5",
			"v2hole", "c=3240 tpr=5 a=65 h20/2.5:5",
			"flaw", "c=5900 tpr=0.5 18:8 40:40 80:20 120:10");

	public int deviceNumber = 37;
	public String firmware = "VII stand-in 1.0";
	public int battery = 3;

	private byte[] image = defaultImage();
	private String settingName = "Normal 5 MHz", probeName = "P111-5";
	private final TreeMap<Integer, Setting> stored = new TreeMap<>();
	private int cursor = 0;
	private boolean held;
	private double speed, prism, angle;			// the test object: m/s, us one way, degrees
	private final List<double[]> reflectors = new ArrayList<>();	// {path mm, strength at 0 dB}
	private DatagramSocket udp;
	private Thread udpThread;

	static class Setting {
		String name, probe;
		byte[] image;
		Setting(String name, String probe, byte[] image) {
			this.name = name;
			this.probe = probe;
			this.image = image.clone();
		}
	}

	public VelographStandIn(String object) {
		stored.put(0, new Setting(settingName, probeName, image));
		byte[] angled = image.clone();
		angled[CURR_US] = 1;
		angled[CURR_NPARAM] = 1;
		angled[CURR_STEP] = angled[US + US_LEN + 15];
		u16(angled, CURR_ENDR, (angled[CURR_STEP] + 1) * 128);
		stored.put(1, new Setting("Angle", "P121-2.5-65", angled));
		setTestObject(object);
	}

	/** A new test object under the probe, in the form the command line takes. */
	public synchronized void setTestObject(String spec) {
		speed = 5900;
		prism = 0.5;
		angle = 0;
		reflectors.clear();
		for (String tok : spec.trim().split("[\\s,]+")) {
			if (tok.isEmpty())
				continue;
			String preset = PRESETS.get(tok);
			if (preset != null)
				setTokens(preset);
			else if (tok.matches("plate[0-9.]+")) {
				double d = Double.parseDouble(tok.substring(5));
				setTokens("c=5900 tpr=0.5 " + d + ":40 " + 2 * d + ":20 " + 3 * d + ":10 " + 4 * d + ":5");
			}
			else
				setTokens(tok);
		}
	}

	private void setTokens(String tokens) {
		for (String tok : tokens.split(" ")) {
			String[] kv = tok.split("[=:/]");
			double v = Double.parseDouble(kv[kv.length - 1]);
			if (kv[0].equals("c"))
				speed = v;
			else if (kv[0].equals("tpr"))
				prism = v;
			else if (kv[0].equals("a"))
				angle = v;
			else if (kv[0].startsWith("h"))	// a hole: path to its near side at this probe angle
				reflectors.add(new double[] {Double.parseDouble(kv[0].substring(1)) / Math.cos(Math.toRadians(angle)) - Double.parseDouble(kv[1]), v});
			else
				reflectors.add(new double[] {Double.parseDouble(kv[0]), v});
		}
	}

	/** A copy of the current parameter image (what 51 answers). */
	public synchronized byte[] image() {
		return image.clone();
	}

	/**
	 * While held, packets wait unanswered. A host that runs the app on a simulated clock holds the
	 * stand-in while that clock stands still and lets it answer while real time passes.
	 */
	public synchronized void hold(boolean on) {
		held = on;
		notifyAll();
	}

	/**
	 * One packet in, its reply out (null for a bad FCS or an unknown kind, or when interrupted while
	 * held): the same on UDP and inside HDLC frames.
	 */
	public synchronized byte[] handlePacket(byte[] p) {
		try {
			while (held)
				wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		if (p.length < 6 || !FCS16Calculator.checkfcs16(p, 0, p.length - 2))
			return null;
		byte[] payload = new byte[0];
		if (p[0] == 4)
			payload = read(p[1]);
		else if (p[0] == 3)
			write(p[1], Arrays.copyOfRange(p, 4, 4 + Math.min(u16(p, 2), p.length - 6)));
		else
			return null;
		byte[] r = new byte[payload.length + 6];
		r[0] = (byte)(p[0] == 4 ? 5 : 0x85);
		r[1] = p[1];
		u16(r, 2, payload.length);
		System.arraycopy(payload, 0, r, 4, payload.length);
		FCS16Calculator.addfcs16(r, 0, r.length - 2);
		return r;
	}

	private byte[] read(byte cmd) {
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		switch (cmd) {
		case 44: case 45: case 46:
			return echoFrame();
		case 48:	// device number, and no key
			b.putChar((char)deviceNumber);
			break;
		case 49:
			putName(b, settingName);
			putName(b, probeName);
			break;
		case 51:
			return image.clone();
		case 53:
			cursor = 0;
			b.putChar((char)stored.size());
			break;
		case 54: {	// the next stored setting; the cursor wraps, so an extra request never gets nothing
			Map.Entry<Integer, Setting> e = new ArrayList<>(stored.entrySet()).get(cursor++ % stored.size());
			b.putChar((char)(int)e.getKey()).put((byte)1).put((byte)e.getValue().name.length()).put((byte)e.getValue().probe.length());
			for (char ch : (e.getValue().name + e.getValue().probe).toCharArray())
				b.putChar(ch);
			break;
		}
		case 58:
			b.putChar((char)deviceNumber).put((byte)firmware.length()).put(firmware.getBytes(StandardCharsets.US_ASCII));
			break;
		default:
			break;
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	private void write(byte cmd, byte[] d) {
		switch (cmd) {
		case 50:
			applyChange(d);
			break;
		case 55: {	// store the current parameters under a number with both names
			int n = u16(d, 0);
			settingName = utf16(d, 5, d[3]);
			probeName = utf16(d, 5 + 2 * d[3], d[4]);
			u16(image, CURR_NPARAM, n);
			stored.put(n, new Setting(settingName, probeName, image));
			break;
		}
		case 56: {	// select a stored setting; an empty slot keeps the current parameters
			int n = u16(d, 0);
			Setting s = stored.get(n);
			if (s != null) {
				image = s.image.clone();
				settingName = s.name;
				probeName = s.probe;
			}
			u16(image, CURR_NPARAM, n);
			break;
		}
		case 57:
			probeName = utf16(d, 1, d[0]);
			break;
		default:
			break;
		}
	}

	/**
	 * The 50 change request: u16 length, u32 mask, then one item per set bit in ascending order,
	 * each put where the image keeps it. Items of the current US, strobe, TVG point and generator
	 * use the indices as they stand at that item, as the app sends them. The strobe items follow
	 * the gate link the app built them by: the one this request carries, if it carries one.
	 */
	private void applyChange(byte[] d) {
		int mask = ByteBuffer.wrap(d, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		int p = 6, link = 6;
		int[] sizes = {1, 1, 1, 1, 1, 2, 3, 1, 1, 1, 8, 1, 13, 1, 1, 3, 26, 1, 1, 1, 0, 1, 8, 1, 2, 776, 3, 3, 27};
		for (int bit = 0; bit < 12; bit++)
			if ((mask & (1 << bit)) != 0)
				link += sizes[bit];
		for (int bit = 0; bit < sizes.length; bit++) {
			if ((mask & (1 << bit)) == 0)
				continue;
			int us = US + US_LEN * image[CURR_US];
			boolean linked = (((mask & 0x1000) != 0 ? d[link] : image[us + 76]) & 2) != 0;
			int strb = us + 18 + 8 * (linked ? 0 : image[CURR_STROB]);
			int step = image[CURR_STEP] + 1;
			switch (1 << bit) {
			case 0x1: put(d, p, 184, 1); break;
			case 0x2: put(d, p, 185, 1); break;
			case 0x4:	// a new US brings its own sweep start and step
				put(d, p, CURR_US, 1);
				us = US + US_LEN * image[CURR_US];
				put(image, us + 13, CURR_BEGR, 2);
				image[CURR_STEP] = image[us + 15];
				u16(image, CURR_ENDR, u16(image, CURR_BEGR) + (image[CURR_STEP] + 1) * 128);
				break;
			case 0x8: put(d, p, us, 1); break;
			case 0x10: put(d, p, us + 1, 1); break;
			case 0x20:	// the start is also the US's own
				put(d, p, CURR_BEGR, 2);
				put(d, p, us + 13, 2);
				u16(image, CURR_ENDR, u16(d, p) + step * 128);
				break;
			case 0x40:
				put(d, p, CURR_ENDR, 3);
				image[us + 15] = d[p + 2];
				break;
			case 0x80: put(d, p, us + 3, 1); break;
			case 0x100: put(d, p, us + 4, 1); break;
			case 0x200: put(d, p, CURR_STROB, 1); break;
			case 0x400: put(d, p, strb, 8); break;
			case 0x800:	// the strobe count switches strobes on and off unless the device is linked (the
				// app sends a count only while unlinked, so a link in the same request is newer)
				if ((image[us + 76] & 2) == 0)
					for (int s = 0; s < 4; s++)
						image[us + 18 + 8 * s] = (byte)(s < d[p] ? 1 : 0);
				break;
			case 0x1000:
				put(d, p, us + 76, 9);
				for (int s = 0; s < 4; s++)
					put(d, p + 9 + s, us + 19 + 8 * s, 1);
				break;
			case 0x2000: put(d, p, CURR_PVRCH, 1); break;
			case 0x4000: put(d, p, us + 50, 1); break;
			case 0x8000:
				put(d, p, us + 52 + 2 * image[CURR_PVRCH], 2);
				put(d, p + 2, us + 68 + image[CURR_PVRCH], 1);
				break;
			case 0x10000: put(d, p, us + 50, 26); break;
			case 0x20000: put(d, p, CURR_GEN, 1); break;
			case 0x40000: put(d, p, 10 + 2 * image[CURR_GEN], 1); break;
			case 0x80000: put(d, p, 11 + 2 * image[CURR_GEN], 1); break;
			case 0x200000: put(d, p, 5, 1); break;
			case 0x400000: put(d, p, us + 5, 8); break;
			case 0x800000: put(d, p, REJ_OSC, 1); break;
			case 0x1000000: put(d, p, 196, 2); break;
			case 0x2000000: put(d, p, ARK, 776); break;
			case 0x4000000: put(d, p, THICK, 3); break;
			case 0x8000000: put(d, p, AWS, 3); break;
			case 0x10000000: put(d, p, DGS, 27); break;
			default: break;
			}
			p += sizes[bit];
		}
	}

	/**
	 * The reply to 44/45/46: 256 u8 samples over the sweep, 4 x (u8 peak amplitude in the gate,
	 * u16 its time in 12.5 ns ticks, 0 below the gate threshold), u8 battery. In the undetected
	 * (RF) display mode, rej_osc 0, the samples are 0.025 us apart from the sweep start and
	 * oscillate about 128 at the pulse's frequency, with the detected signal as their envelope.
	 */
	public synchronized byte[] echoFrame() {
		int us = US + US_LEN * image[CURR_US];
		byte[] f = new byte[269];
		boolean rf = image[REJ_OSC] == 0;
		double t0 = u16(image, CURR_BEGR) * 0.1, dt = rf ? 0.025 : (image[CURR_STEP] + 1) * 0.05;
		double mhz = 40.0 / Math.max(1, image[11 + 2 * image[CURR_GEN]]);	// pulse length in 12.5 ns, a half period
		for (int i = 0; i < 256; i++) {
			double t = t0 + i * dt;
			double v = rf ? 128 + Math.min(255, signal(us, t)) / 2 * Math.sin(2 * Math.PI * mhz * t) : peak(us, t, t + dt)[0];
			f[i] = (byte)Math.max(0, Math.min(255, Math.round(v)));
		}
		for (int s = 0; s < 4; s++) {
			int g = us + 18 + 8 * s;
			if (image[g] == 0)
				continue;
			double[] pk = peak(us, u16(image, g + 4) * 0.1, (u16(image, g + 4) + u16(image, g + 6)) * 0.1);
			int ampl = (int)Math.min(255, Math.round(pk[0]));
			f[256 + 3 * s] = (byte)ampl;
			u16(f, 257 + 3 * s, ampl >= (image[g + 1] & 0xFF) ? (int)Math.min(65535, Math.round(pk[1] * 80)) : 0);
		}
		f[268] = (byte)battery;
		return f;
	}

	/** {highest signal in [a, b] us, its time}: each pulse peaks at its echo time or at an edge. */
	private double[] peak(int us, double a, double b) {
		double[] best = {signal(us, a), a};
		for (double[] r : reflectors) {
			double t = Math.max(a, Math.min(b, echoTime(r[0])));
			double v = signal(us, t);
			if (v > best[0])
				best = new double[] {v, t};
		}
		return best;
	}

	private double echoTime(double path) {
		return 2 * prism + 2000 * path / speed;
	}

	/** The received amplitude at t us: the probe pulse or the strongest echo, times the gain. */
	private double signal(int us, double t) {
		double v = BANG * Math.exp(-t / BANG_DECAY);
		for (double[] r : reflectors)
			v = Math.max(v, r[1] * Math.max(0, 1 - Math.abs(t - echoTime(r[0])) / PULSE_HALF_WIDTH));
		return v * Math.pow(10, gain(us, t) / 20);
	}

	/** kus plus, with TVG on, the TVG curve: points at time + 4 us, linear between, flat outside. */
	private double gain(int us, double t) {
		double g = image[us + 1] & 0xFF;
		if (image[us + 50] == 0)
			return g;
		int n = Math.max(2, Math.min(8, image[us + 51]));
		double tp = u16(image, us + 52) + 4, kp = image[us + 68] & 0xFF;
		if (t <= tp)
			return g + kp;
		for (int i = 1; i < n; i++) {
			double ti = u16(image, us + 52 + 2 * i) + 4, ki = image[us + 68 + i] & 0xFF;
			if (t <= ti)
				return g + kp + (ki - kp) * (t - tp) / Math.max(ti - tp, 1e-9);
			tp = ti;
			kp = ki;
		}
		return g + kp;
	}

	/** The parameters the stand-in starts with: a normal probe on US 0, an angle probe on US 1. */
	static byte[] defaultImage() {
		byte[] m = new byte[IMAGE_LEN];
		m[0] = 6;	// par_version: AWS and DGS blocks present
		m[1] = 1; m[2] = 1; m[3] = 2; m[4] = 2;	// tacts, measurements, USs, generators
		m[5] = (byte)255;	// pow_vol: the first entry of the app's voltage list
		u16(m, 6, 100);
		u16(m, 8, 1000);
		m[10] = 1; m[11] = 8; m[12] = 1; m[13] = 8;	// generators on, pulse length 8 (5 MHz in the app's list)
		int[][] uss = {{30, 0, 50, 5900, 0, 1}, {40, 600, 480, 3200, 100, 3}};	// kus, alpha, t_pr, cc, x_offs, step
		for (int u = 0; u < 2; u++) {
			int us = US + US_LEN * u;
			m[us] = 1;
			m[us + 1] = (byte)uss[u][0];
			for (int k = 0; k < 4; k++)
				u16(m, us + 5 + 2 * k, uss[u][1 + k]);
			m[us + 15] = (byte)uss[u][5];
			int[][] strobes = {{1, 128, 50, 100}, {1, 100, 200, 200}, {0, 128, 0, 100}, {0, 128, 0, 100}};	// on, por, beg, len
			for (int s = 0; s < 4; s++) {
				m[us + 18 + 8 * s] = (byte)strobes[s][0];
				m[us + 19 + 8 * s] = (byte)strobes[s][1];
				u16(m, us + 22 + 8 * s, strobes[s][2]);
				u16(m, us + 24 + 8 * s, strobes[s][3]);
			}
			m[us + 51] = 2;	// TVG off, 2 points at 10 and 20 us
			u16(m, us + 52, 10);
			u16(m, us + 54, 20);
		}
		m[CURR_STEP] = 1;
		u16(m, CURR_ENDR, 256);
		m[REJ_OSC] = 1;	// the detected display
		m[ARK + 1] = 2;	// DAC off, 2 points
		u16(m, ARK + 3, 100);
		u16(m, ARK + 5, 200);
		u16(m, THICK + 1, 200);
		m[DGS + 3] = 1;	// DGS off; probe diameter 12 mm, 5 MHz, area 7 mm2
		u16(m, DGS + 4, 120);
		u16(m, DGS + 12, 50);
		u16(m, DGS + 22, 70);
		return m;
	}

	/**
	 * One byte-stream connection (Bluetooth, USB): HDLC frames 7E ... 7E with 7D escapes; each
	 * frame holds one packet.
	 */
	public class Link {
		private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		private boolean open, escape;

		/** Bytes as received; returns the framed replies to send back (maybe none). */
		public byte[] feed(byte[] raw, int off, int len) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = off; i < off + len; i++) {
				byte b = raw[i];
				if (b == 0x7E) {
					byte[] r = (open && frame.size() > 0) ? handlePacket(frame.toByteArray()) : null;
					if (r != null) {
						out.write(0x7E);
						for (byte x : r) {
							if (x == 0x7E || x == 0x7D) {
								out.write(0x7D);
								out.write(x ^ 0x20);
							}
							else
								out.write(x);
						}
						out.write(0x7E);
					}
					frame.reset();
					open = true;
					escape = false;
				}
				else if (open && b == 0x7D)
					escape = true;
				else if (open) {
					frame.write(escape ? b ^ 0x20 : b);
					escape = false;
				}
			}
			return out.toByteArray();
		}
	}

	/** Serves one byte-stream connection until the input ends or fails. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		Link link = new Link();
		byte[] buf = new byte[2048];
		int n;
		while ((n = in.read(buf)) > 0) {
			byte[] r = link.feed(buf, 0, n);
			if (r.length > 0) {
				out.write(r);
				out.flush();
			}
		}
	}

	/** Wi-Fi: a UDP server on 127.0.0.1:port, one packet a datagram, replies to the sender. */
	public void startUdp(int port) throws IOException {
		udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		udpThread = new Thread(() -> {
			byte[] buf = new byte[2048];
			try {
				while (true) {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					udp.receive(in);
					byte[] r = handlePacket(Arrays.copyOf(buf, in.getLength()));
					if (r != null)
						udp.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
				}
			}
			catch (IOException e) {
				// socket closed
			}
		}, "stand-in UDP");
		udpThread.start();
	}

	public void close() {
		if (udp != null)
			udp.close();
	}

	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		StringBuilder object = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else
				object.append(args[i]).append(' ');
		}
		VelographStandIn dev = new VelographStandIn(object.length() > 0 ? object.toString() : "flaw");
		dev.startUdp(port);
		System.out.println("Velograph II stand-in on UDP 127.0.0.1:" + port + ", object: " + (object.length() > 0 ? object : "flaw"));
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (!line.isBlank()) {
				dev.setTestObject(line);
				System.out.println("object: " + line.trim());
			}
		}
		dev.udpThread.join();
	}

	static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	static void u16(byte[] b, int off, int v) {
		b[off] = (byte)v;
		b[off + 1] = (byte)(v >> 8);
	}

	private void put(byte[] src, int from, int to, int n) {
		System.arraycopy(src, from, image, to, n);
	}

	private static void putName(ByteBuffer b, String s) {
		b.put((byte)s.length());
		for (char ch : s.toCharArray())
			b.putChar(ch);
	}

	private static String utf16(byte[] d, int off, int n) {
		return new String(d, off, 2 * Math.max(0, n), StandardCharsets.UTF_16LE);
	}
}
