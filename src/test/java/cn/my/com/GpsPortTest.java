/*
 * Runs Gps against a real serial link: socat creates two linked pseudo-terminals, Gps opens one
 * side through RXTX, and the test reads and writes the other side as plain files. socat is started
 * once for the class, and each test opens the port itself. The @After hook closes it so the next
 * test can open it again.
 */
package cn.my.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 通过 socat 的虚拟串口对测试: COM1 是程序端, GPS 是接收机端 */
public class GpsPortTest {
	static Process socat;
	static FileInputStream recvIn;
	static FileOutputStream recvOut;
	Gps gps = new Gps();

	@BeforeClass
	public static void startPortPair() throws Exception {
		// RXTX only lists ports named in this property, so the socat link named COM1 would
		// otherwise not be found.
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM1");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM1", "pty,raw,echo=0,link=GPS").inheritIO().start();
		// Gives socat up to 5 seconds (50 × 100 ms) to create both links, stopping early once they
		// exist.
		for (int i = 0; i < 50 && !(new File("COM1").exists() && new File("GPS").exists()); i++)
			Thread.sleep(100);
		recvIn = new FileInputStream("GPS");
		recvOut = new FileOutputStream("GPS");
	}

	@AfterClass
	public static void stopPortPair() throws Exception {
		recvIn.close();
		recvOut.close();
		socat.destroy();
		// Waits so socat has exited before the next class starts another pair.
		socat.waitFor();
	}

	@After
	public void close() {
		gps.closeSerialPort();
	}

	boolean open() {
		return gps.openSerialPort("COM1", 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}

	/** 接收机端在 300ms 内收到的数据 */
	static String received() throws Exception {
		// A fixed pause, so an empty result means nothing arrived within 300 ms; available() may
		// be zero.
		Thread.sleep(300);
		byte[] buf = new byte[recvIn.available()];
		recvIn.read(buf);
		return new String(buf);
	}

	@Test
	public void openedPortHandsReceivedFixToGettersOnce() throws Exception {
		assertTrue(open());
		recvOut.write(("$" + GpsTest.sRmc + "\r\n").getBytes());
		// Polls up to 5 seconds until the reader side has parsed the fix.
		for (int i = 0; i < 50 && gps.GetMode() == null; i++)
			Thread.sleep(100);
		assertEquals("26.029369567N", gps.GetLatitude());
		// A second read returns empty, so each value is handed out once.
		assertEquals("", gps.GetLatitude());
	}

	@Test
	public void sendTextDataFramesText() throws Exception {
		assertTrue(open());
		gps.sendTextData("hello");
		assertEquals("^hello~", received());
		gps.sendTextData("");
		// Empty text sends nothing, not even the frame marks.
		assertEquals("", received());
	}

	@Test
	public void sendLcdDataAddsCrc() throws Exception {
		assertTrue(open());
		gps.sendLcdData("abc");
		assertEquals("^abc9DD6~", received());
	}

	@Test
	public void closedPortSendsNothingAndOpensAgain() throws Exception {
		assertTrue(open());
		assertTrue(gps.closeSerialPort());
		gps.sendTextData("hello");
		assertEquals("", received());
		assertTrue(Gps.OpenTest());
	}

	@Test
	public void missingOrBusyPortDoesNotOpen() {
		assertTrue(open());
		// A second Gps cannot take COM1 while the first holds it, and COM9 has no link at all.
		assertFalse(new Gps().openSerialPort("COM1", 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
		assertFalse(gps.openSerialPort("COM9", 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
	}
}
