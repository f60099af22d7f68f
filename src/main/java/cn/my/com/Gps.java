/*
 * Reads GNSS position sentences from a serial port through the gnu.io serial API, publishes each
 * valid fix to observers, and can also send framed text out over the same port. openSerialPort
 * opens and configures the port and registers this object as its listener. Each DATA_AVAILABLE
 * event drains the input stream into ReadRecvData, which buffers text, cuts out complete $GNRMC
 * lines, checks their XOR checksum with CheckCmd, converts coordinates with ChangeData and stores
 * the fix in the shared Place before notifying observers. The getters then hand out each field
 * once and clear it. Outgoing text is wrapped in '^' and '~', and LCD frames also carry a CalcuCRC
 * checksum.
 */
package cn.my.com;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.TooManyListenersException;

/**
 * Observers are notified with no argument, so they must pull values through the getters below, and
 * each getter empties its field.
 */
public class Gps extends Observable implements SerialPortEventListener{
	/**
	 * Holds one fix as text. Fields start as null until the first fix arrives, and every getter
	 * swaps its field to "" after reading it, so a second call returns "" until ReadRecvData
	 * writes a new fix.
	 */
	class Place
	{
	private String sUtcTime ;
	private String sUtcDate ;
	private String sLongitude;//经度
	private String sLatitude;//纬度
	private String sSpeed;//速度
	private String sSpeedDir;//角度速度方向
	private String sMode ;//定位模式
	private String sTmp;
	
	
	public void WriteGps(String sUtcTime,String sUtcDate,String sLongitude,String sLatitude,String sSpeed,String sSpeedDir,String sMode)
		{
				this.sUtcTime=sUtcTime;
				this.sUtcDate=sUtcDate;
				this.sLongitude = sLongitude;
				this.sLatitude = sLatitude;
				this.sSpeed = sSpeed;
				this.sSpeedDir = sSpeedDir;
				this.sMode = sMode;
		}

	public String GetLongitude()//经度
	{
			// sTmp is shared scratch space for every getter, which keeps the old value while the
			// field is cleared.
			sTmp = sLongitude;
			sLongitude="";
		return sTmp;
	}
		
	public String GetLatitude()//纬度
	{
		sTmp = sLatitude;
		sLatitude="";
		return sTmp;
		}
		
	public String GetUtcTime()
	{
		    sTmp = sUtcTime;
		    sUtcTime = "";
		  return sTmp;
	}
		
	public String GetUtcDate()
	{
		sTmp = sUtcDate;
		sUtcDate = "";
	  return sTmp;
	}
		
	
	public String GetSpeed()//速度
	{
		sTmp = sSpeed;
		sSpeed = "";
	  return sTmp;
	}
		
	
	public String GetSpeedDir()//角度速度方向
	{
		sTmp = sSpeedDir;
		sSpeedDir = "";
	  return sTmp;
	}
		
	
	public String GetMode()//定位模式
	{
		sTmp = sMode;
		sMode = "";
	  return sTmp;
	}
		
};
	
 /**
  * Written directly by ReadRecvData on the serial event thread and drained by the getters below,
  * which is why a value is seen only once per fix.
  */
 Place place= new Place();
  
 
 /**
  * Delegates to Place, so calling it consumes the stored longitude, for example "26.0293...N"
  * becomes "" for later calls.
  */
 public String GetLongitude()//经度
 {
	 return place.GetLongitude();
 }
		 	
public String GetLatitude()//纬度
{
	return place.GetLatitude();
	}
	
public String GetUtcTime()
{
	  return place.GetUtcTime();
}
	
public String GetUtcDate()
{
	return place.GetUtcDate();
}
	

public String GetSpeed()//速度
{
  return place.GetSpeed();
}
	

public String GetSpeedDir()//角度速度方向
{
  return place.GetSpeedDir();
}
	

public String GetMode()//定位模式
{
  return place.GetMode();
}
  
	/**
	 * Unconsumed received text carried between serial events, because one event can end in the
	 * middle of a sentence.
	 */
	protected String sRecvBuf="";
	private String portname;
	/**
	 * Static, so these two are shared by every Gps instance, and opening a port in one instance
	 * replaces the port seen by all.
	 */
	static CommPortIdentifier portId;
	static SerialPort serialPort;
	protected Enumeration<?> ports;
	protected List<String> portList;
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;
	protected String mesg;
	protected int sendCount;
	protected int reciveCount;
	final int fiDataLen = 10;
	final int fiDataCnt = 100;
  
	  
	 /**
	  * 测试 
	  */
	  public static boolean OpenTest()
	  {
	    try
	    {
	    	// On failure the exception is only printed, and portId keeps whatever value it already
	    	// had before the open call uses it.
	    	portId = CommPortIdentifier.getPortIdentifier("COM1");
	    } catch (NoSuchPortException e)
	    {
	      e.printStackTrace();
	    }
	    try
	    {
	      //open:(应用程序名【随意命名】,阻塞时等待的毫秒数)
	      serialPort = (SerialPort) portId.open("SerialReader", 100);	      
	    } catch (PortInUseException e)
	    {
	      e.printStackTrace();
	    }
	    return true;
	  
	  }

	  /**
	   * 打开串行端口
	   */
	  public boolean openSerialPort(String sPortName, int iRate, int iData, int iStop, int iParity)
	  {
	    // Each step below returns false at its first failure, and the listener is only registered
	    // once the streams exist, so serialEvent can read inputStream as soon as events are
	    // enabled on the final line.
	    portname = sPortName;

	    CommPortIdentifier.getPortIdentifiers(); //获取系统所有串口号，返回类型为 Enumeration(枚举)
	    /*
	     * 返回指定串口端口号的 CommPortIdentifier，CommPortIdentifier是 gnu.io包的类
	     */
	    try
	    {
	      portId = CommPortIdentifier.getPortIdentifier(sPortName);
	    } catch (NoSuchPortException e)
	    {
	      e.printStackTrace();
	      System.out.println("抱歉,没有找到" + portname + "串行端口号!");
	      return false;
	    }

	    /*
	     * SerialPort用于读取串口信息、设置端口参数
	     */
	    try
	    {
	      //open:(应用程序名【随意命名】,阻塞时等待的毫秒数)
	      serialPort = (SerialPort) portId.open("JavaRs232", 2000);
	    } catch (PortInUseException e)
	    {
	      showErrMesgbox(portname + "端口已被占用,请检查!");
	      return false;
	    }

	    /*
	     * 设置串口参数：波特率,数据位,停止位,奇偶校验
	     */
	    try
	    {
	      serialPort.setSerialPortParams(iRate, iData, iStop, iParity);
	    } catch (UnsupportedCommOperationException e)
	    {
	      System.out.println(portname + "设置参数错误!");
	      return false;
	    }

	    /*
	     * 得到串口两端的输入流和输出流
	     */
	    try
	    {
	      outputStream = serialPort.getOutputStream();
	      inputStream = serialPort.getInputStream();
	    } catch (IOException e)
	    {
	      System.out.println(portname + "IO流错误");
	      return false;
	    }

	    /*
	     * 注册本类为该串口上的事件监听器(SerialPortEventListener)
	     */
	    try
	    {
	      serialPort.addEventListener(this);
	    } catch (TooManyListenersException e)
	    {
	      System.out.println(portname + "端口监听错误");
	      return false;
	    }
	    /*
	     * 设置当前串口中有数据达到时引发SerialPortEvent事件
	     */
	    serialPort.notifyOnDataAvailable(true);
	    return true;
	  }
	
	  public void sendDataToSeriaPort(String sMsg) //发送数据(字符串)
	  {
	      try
	      {
	        // The counter increases before the write, so it counts attempts, including ones that
	        // fail with an IOException.
	        sendCount++;
	        // getBytes uses the platform default charset, so non-ASCII text may be encoded
	        // differently on other machines.
	        outputStream.write(sMsg.getBytes());
	        outputStream.flush();
	      } catch (IOException e)
	      {
	    	  showErrMesgbox(e.getMessage());
	      }
	  }

	 public boolean closeSerialPort()
	 {
	    // Returns true only when a port was open. The counters are reset even if no port existed.
	    boolean bRet = false;
	    try
	    {
	    	if(null != outputStream)
	      {
	        outputStream.close();
	      }

	      if(null!= serialPort)
	      {
	        serialPort.notifyOnDataAvailable(false);
	        serialPort.removeEventListener();
	        serialPort.close();
	        serialPort = null;
	        bRet = true;
	      }

	      sendCount = 0;
	      reciveCount = 0;
	    } catch (Exception e)
	    {
	        showErrMesgbox(e.getMessage());      
	    }
	    return bRet;
	  }
	 /**
	  * 显示错误消息（当前为空实现）
	  */
	  public void showErrMesgbox(String msg)
	  {
	  }
	  
	  public void sendTextData(String sText)
	  {
		String sCrc="";  
		    
	    if(null== serialPort)
	    {
	      showErrMesgbox("请先打开串行端口!");
	      return;
	    }
	    if(null == sText || sText.isEmpty())
	    {
	      showErrMesgbox("请输入你要发送的内容!");
	      return;
	    }
	    
	    // sCrc is empty here, so "AB" is sent as "^AB~" with no checksum.
	    sText = '^' + sText+sCrc+'~';// 加入头尾
	    
	    sendDataToSeriaPort(sText);
	  }
	  /**
	   * 发送LCD数据
	   */
	  public void sendLcdData(String sMsg)
	  {
	    if (serialPort == null)
	    {
	      showErrMesgbox("请先打开串行端口!");
	      return;
	    }
	    String sCrc="";
	    // CalcuCRC yields four hex digits, so "AB" becomes "^AB" plus four digits plus "~".
	    sCrc= CalcuCRC(sMsg);
	    sMsg = '^' + sMsg+sCrc+'~';// 加入头尾
	    
	    if (sMsg == null || sMsg.isEmpty())
	    {
	      showErrMesgbox("请输入你要发送的内容!");
	      return;
	    }
	  

	    sendDataToSeriaPort(sMsg);
	    
	    try {
			// Pauses 20 ms after each frame, so back-to-back calls are spaced at least that far
			// apart.
			Thread.sleep( 20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  }

	  

	  /**
	   * 将 度分格式(ddmm.mmmm) 转换为 度(dd.dddd) 的字符串，出错时返回空串
	   */
	  public static String ChangeData(String sData)
	  {
		  String sSample ="2601.762174";
		  int iDegree = 0;
		  int iMin=0;
		  float f = 0;
	     
		  try
		  {
		     String[] ary = sData.split("\\.");
		     //分拆
		     String sDegreeField = ary[0];
		     // The part before the dot is degrees times 100 plus whole minutes. For "2601.762174"
		     // this gives 26 degrees and 1 minute, and for "11345.1234" it gives 113 and 45.
		     iDegree = Integer.parseInt(sDegreeField)/100;
		     iMin = Integer.parseInt(sDegreeField)%100;
		     
		     String sMinDot = ary[1];
		     // Parsing the fraction digits sends a non-numeric or over-long fraction into the
		     // catch, which gives "".
		     int iMinDot = Integer.parseInt(sMinDot);
		     
		     String sMin = String.valueOf(iMin)+"."+sMinDot;
		     f = Float.parseFloat(sMin);
		     // Minutes over 60 become a degree fraction. Here 1.762174 / 60 is about 0.0293696,
		     // and only its digits after the dot are kept and appended to "26.". Null input, a
		     // missing dot or bad digits return "".
		     f = f/60;
		     
		     String sDegreeSub = String.valueOf(f);
		     String[] aryDot = sDegreeSub.split("\\.");
		     String sDegreeDot = aryDot[1];
		     return String.valueOf(iDegree)+"."+sDegreeDot ;
		  }
		  catch(Exception e)
		  {
		  }
		  return "";
	  }
	  
	  /**
	   *读取接收到的数据 
	   */
	  public void ReadRecvData(String sData)
	  {
		  int iStartPos=0;
		  int iEndPos=0;
		  String sCmd  ="";
		  String sPackageHead="";
		  String sPackageEnd="";
		  sPackageHead="$GNRMC";
		  sPackageEnd="\r\n";
		  boolean bFlag = false;
		  
		  if("" == sData)
		  {
			  return;
		  }
		  
		  //记录本次接收到的所有数据
		  this.sRecvBuf = this.sRecvBuf+sData;

		  //在缓冲区中查找标志位
		  while(true)
		  {
			  // Searches from the start each pass. If either the "$GNRMC" head or a "\r\n" end is
			  // missing, the buffer is kept for the next event.
			  iStartPos = this.sRecvBuf.indexOf(sPackageHead);
			  iEndPos = this.sRecvBuf.indexOf(sPackageEnd);
			  if( (-1 ==iStartPos)||
			   (-1 ==iEndPos))
			  {
				  //指令不完整，返回
				  return;
			  }
			  
			  // For example, with "$GNGGA...\r\n$GNRMC...\r\n" the first end comes before the RMC
			  // head, so the GGA line is dropped. Cutting after '\r' leaves a '\n' that later
			  // searches skip.
			  if(iStartPos>iEndPos)
			  {
				  //行尾之前没有指令头，丢弃该行，继续查找
				  this.sRecvBuf = this.sRecvBuf.substring(iEndPos+1);
				  continue;
			  }
			  //剥离指令
			  sCmd = this.sRecvBuf.substring(iStartPos+1,iEndPos);
			 
			  
			  //检查指令
			  bFlag = CheckCmd(sCmd);

			  // Starting after '$' and stopping before '\r', sCmd looks like "GNRMC,...,A*hh",
			  // which matches what CheckCmd expects.
			  if(bFlag)
			  {
		
				try{
					int i=0;
					 // Empty inner fields stay in the array. A sentence with fewer than 13 fields
					 // throws ArrayIndexOutOfBounds, which the catch swallows, so that sentence is
					 // dropped.
					 String[] ary = sCmd.split(",");
				     //分拆
				     String sPid = ary[i++];
				     String sUtcTime = ary[i++];
				     String sState = ary[i++];
				     String sLatitude = ary[i++];    /*纬度 ddmm.mmmm*/
				     String sLatitudeSub = ary[i++];
				     String sLongitude = ary[i++]; /*经度dddmm.mmmm*/
				     String sLongitudeSub = ary[i++];
				     String sSpeed = ary[i++];     /*节*/
				     String sSpeedDir = ary[i++];
				     String sUtcDate = ary[i++];
				     String sNull = ary[i++];
				     String sNull2=ary[i++];
				     // The last field holds the mode and checksum, such as "A*4F", and the split
				     // keeps only "A".
				     String[] aryMode = ary[i++].split("\\*");
				     String sMode =  aryMode[0];
				     
				     // Only mode "A" fixes are stored. Other modes and failed checksums leave
				     // Place unchanged, but the buffer is still advanced past the line below.
				     if(sMode.equals("A"))
				     {
				    	
					    place.sUtcTime=sUtcTime;
					    place.sUtcDate=sUtcDate;
					    place.sLatitude=ChangeData(sLatitude)+sLatitudeSub ;
					    place.sLongitude=ChangeData(sLongitude)+sLongitudeSub;
					    place.sSpeed=sSpeed;
					    place.sSpeedDir=sSpeedDir;
					    place.sMode=sMode;   
					    // setChanged must come before notifyObservers, or Observable sends no
					    // notification. Both are called after every field is written.
					    setChanged();
					    notifyObservers();
				     }

					
				}
				catch(Exception e)
				{
					
				}
			  }
			  //更新缓存
			  this.sRecvBuf = this.sRecvBuf.substring(iEndPos+1);
			  
		  }
	  }
	  
	  
	  @Override
	  public void serialEvent(SerialPortEvent event)
	  {
	    switch (event.getEventType())
	    {
	    case SerialPortEvent.BI: // 通讯中断
	    case SerialPortEvent.OE: // 溢位（溢出）错误
	    case SerialPortEvent.FE: // 帧错误
	    case SerialPortEvent.PE: // 奇偶校验错误
	    case SerialPortEvent.CD: // 载波检测
	    case SerialPortEvent.CTS: // 清除待发送数据
	    case SerialPortEvent.DSR: // 待发送数据准备好了
	    case SerialPortEvent.RI: // 振铃指示
	    case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
	      break;
	    // Reads every byte available now, then parses once. Each byte is cast straight to a char,
	    // which suits the ASCII sentences. The other event types are ignored.
	    case SerialPortEvent.DATA_AVAILABLE: // 当有可用数据时读取数据
	      byte[] readBuffer = new byte[1024];
	      int iReadCnt=0;
	      int i=0;
	      char cTmp = '\0';
	      String receivedMsg = new String();


	      try
	      {
	        while (inputStream.available() > 0)
	        {
	        	iReadCnt = inputStream.read(readBuffer);
	        	for(i=0;i<iReadCnt;i++){
	        		cTmp = (char)readBuffer[i];
	        		receivedMsg = receivedMsg +cTmp;
	        	}
	        }
	        
	        ReadRecvData(receivedMsg);          

	      } catch (IOException e)
	      {
	        showErrMesgbox(e.getMessage());
	      }
	    }

	  }
	  
	  /**
	   * 说明 异或校验：校验'*'之前的数据，与末尾两位十六进制校验值比较 ReturnVal：
	   * <p>
	   * 1、true：正确 2、false：不正确
	   */
	  public static Boolean CheckCmd(String sCmd)
	  {
		  String sCrcVal1="";
		  String sCrcVal2="";
		  String sData="";
		  
		  // For example, "AB*03" gives sData "AB*". 'A' 0x41 XOR 'B' 0x42 is 0x03, which formats
		  // as "03" and matches. The loop stops at '*' or at the last index of sData, so '*' is
		  // never included.
		  if(sCmd.length()<=4)
		  {
			  return false;
		  }
		  sCrcVal1 = sCmd.substring(sCmd.length()-2,sCmd.length());
		  
		  sData = sCmd.substring(0,sCmd.length()-2);	  
		  
		  //计算sData
		  byte[] cData =sData.getBytes();
		  
		  short sResult = cData[0];
		  int i=1;
		  while(cData[i] !='*' && i<sData.length()-1)
		  {
			  sResult = (short)(sResult^cData[i]);
			  i++;
		  }
		  
		  // %02X gives uppercase hex, so a checksum sent in lowercase letters does not match.
		  sCrcVal2 = String.format("%02X", sResult);

		  if(sCrcVal1.equals(sCrcVal2) )
		  {
			  return true;
		  }   
		  
		  return false;
	  } 	

	  
	  
		/* 说明 CRC16校验(多项式0x1021) ReturnVal：(字符串)CRC校验
		 * */
	  public static String CalcuCRC(String sData)
	  {
		short i=0;
		short j=0;
		short usCrc = 0;
		String sRet = "";
		byte[] cData = sData.getBytes();
		
		int iDataLen = cData.length;
		// Each byte is processed bit by bit, most significant bit first. The CRC is shifted left,
		// XORed with 0x1021 if bit 15 was set, and XORed again if the data bit is 1. The compound
		// operators keep usCrc at 16 bits.
		while(iDataLen--!=0)
		{
			
			for(i=0x80;i!=0;i/=2)
			{
				if( (usCrc&0x8000) !=0)
				{
					usCrc *=2;
					usCrc ^= 0x1021;
				}
				else
				{
					usCrc *=2;
				}
				if((cData[j]&i)!=0)
				{
					usCrc ^=0x1021;
				}
			}
			j++;
		}
		
		// For a Short, %04X prints a negative value as its unsigned 16-bit form, so the result is
		// always four hex digits. Empty input gives "0000".
		sRet = String.format("%04X", usCrc);
		  
		  return sRet;
	  }
	  
	  
		public static void test() {
			boolean bOpenState = false;
			String sCom = "COM1";
			String sTemp = "";
			System.out.println("Hello World");
			Gps test = new Gps();
			
		    // Uses 9600 baud, 8 data bits, 1 stop bit and no parity.
		    bOpenState = test.openSerialPort(sCom, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			
		    System.out.println(sCom+" "+bOpenState);
		    
		    while(true)
		    {
		    	sTemp = test.place.GetMode();
		    	// The reference test against "" works because Place resets fields to the interned
		    	// literal "". Printing then drains every field of the fix, and the loop never
		    	// exits.
		    	if(!(sTemp == ("")) && !(null ==sTemp))
		    	{
		    	System.out.println(test.place.GetLatitude());
		    	System.out.println(test.place.GetLongitude());
		    	System.out.println(test.place.GetUtcTime());
		    	System.out.println(test.place.GetUtcDate());
		    	System.out.println(test.place.GetSpeed());
		    	System.out.println(test.place.GetSpeedDir());
		    	System.out.println("***************");
		    	}
		    	else
				{
					  try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		    }

		}

		static public void main(String[] args) {
			test();
		}
		
}
