/*
 * Tests the pure parsing helpers of Gps without a port: checksum check, splitting a stream into
 * RMC sentences, observer calls, coordinate conversion and CRC.
 */
package cn.my.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsTest {
	/**
	 * Kept without the leading "$" and trailing CRLF, which callers add.
	 */
	static final String sRmc = "GNRMC,081836.000,A,2601.762174,N,11918.307960,E,0.52,123.4,111226,,,A*4F";

	@Test
	public void checkCmdXorsTheDataBeforeTheStar() {
		assertTrue(Gps.CheckCmd(sRmc));
		assertFalse(Gps.CheckCmd(sRmc.replace("0.52", "0.53")));
		// With no data before the star, the check fails.
		assertFalse(Gps.CheckCmd("A*4F"));
	}

	@Test
	public void readRecvDataTakesEachCompleteValidRmcLine() {
		Gps gps = new Gps();
		// The GGA and VTG lines around it are skipped, and only the RMC line sets the fix.
		gps.ReadRecvData("$GNGGA,081836.000,2601.762174,N,11918.307960,E,1,08,1.0,10.0,M,0.0,M,,*41\r\n$" + sRmc
				+ "\r\n$GNVTG,123.4,T,,M,0.52,N,0.96,K,A*1F\r\n");
		assertEquals("26.029369567N", gps.GetLatitude());
		// A partial line yields nothing until its rest arrives in the next call.
		gps.ReadRecvData("$" + sRmc.substring(0, 30));
		assertEquals("", gps.GetLatitude());
		gps.ReadRecvData(sRmc.substring(30) + "\r\n");
		assertEquals("26.029369567N", gps.GetLatitude());
		gps.ReadRecvData("$" + sRmc.replace("0.52", "0.53") + "\r\n");
		// A line with a bad checksum leaves the previous speed in place.
		assertEquals("0.52", gps.GetSpeed());
	}

	@Test
	public void observerIsToldOfEachFixOnly() {
		Gps gps = new Gps();
		final int[] iCalls = {0};
		gps.addObserver((o, arg) -> iCalls[0]++);
		gps.ReadRecvData("$" + sRmc + "\r\n");
		assertEquals(1, iCalls[0]);
		// Status V marks a void fix, which does not notify.
		gps.ReadRecvData("$GNRMC,081838.000,V,,,,,,,111226,,,N*5E\r\n");
		assertEquals(1, iCalls[0]);
	}

	@Test
	public void changeDataTurnsDegreesMinutesIntoDegrees() {
		// 2601.762174 is 26 degrees plus 1.762174/60 = 0.029369567.
		assertEquals("26.029369567", Gps.ChangeData("2601.762174"));
		assertEquals("", Gps.ChangeData("abc"));
	}

	@Test
	public void calcuCrcIsCrc16Xmodem() {
		// "123456789" is the usual check string, and an empty input gives the initial value.
		assertEquals("31C3", Gps.CalcuCRC("123456789"));
		assertEquals("0000", Gps.CalcuCRC(""));
	}
}
