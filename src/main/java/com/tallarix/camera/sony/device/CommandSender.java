package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CommandSender implements GenericConnection.ICommandProcessor, IMustBeClosed
{
	private SonyCameraDevice device;
	private GenericConnection connection;
	/**
	 * A single worker thread drains the queue, so messages go to the camera one at a time and in
	 * order.
	 */
	private QueueThread sender = new QueueThread("Sony Camera Sender",1,true,60000L);
	private volatile boolean inProgress = false;
	private volatile boolean closed = false;
	private Socket socket;
	private DataOutputStream dos;
	private ParamChangeQueue pcq = new ParamChangeQueue();
	private SonyCameraParamChangeRequest lastParamChangeRequest = null;
	private SonyCameraParamChangeRequest finalInitRequest = null;
	private CameraHeartBeat hb;
	private Object ackLock = new Object();

	public CommandSender(SonyCameraDevice cd, GenericConnection conn)
	{
		device = cd;
		connection = conn;
		conn.setProcessor(this);
		hb = new CameraHeartBeat(this);
	}

	public SonyCameraDevice getDevice()
	{
		return device;
	}

	private short getChecksum(int length, byte[] dataBytes)
	{
		int chkByte = (short) length;
		for (byte b : dataBytes)
			chkByte += 0xFF & b;
		return (short) ~chkByte;
	}

	private void writeByte(OutputStream dos, byte b) throws IOException
	{
		int writeByte = 0xFF & b;
		if (writeByte < 0x10)
			dos.write("0".getBytes());
		dos.write(Integer.toHexString(writeByte).toUpperCase().getBytes());
	}

	private void startSender()
	{
		synchronized(sender)
		{
			//If the sender is still active and already processing the queue, don't queue additional threads.
			if ((sender.isWorking()) && (inProgress))
				return;
			//Flag that we are processing.
			inProgress = true;
			//Start a thread to handle the command queue while still in this function.
			sender.invokeLater(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						while ((connection.isStarted()) && (!closed))
						{
							SonyCameraParamChangeRequest req = null;
							if (pcq.size() > 0)
								req = pcq.get(600);
							//If the request is null, the queue is empty, so end the thread and clear the inProgress flag.
							if (req == null)
								break;
							ObjectID oid = req.getOid();
							if (oid != null)
							{
								//Some OIDs are handled locally; everything else is sent to the camera.
								switch (oid.toString())
								{
									case "params.setup.configstatus":
										try 
										{
											Param<?> param = device.getParam(oid);
											param.setValue(device, Integer.valueOf(Byte.toUnsignedInt(req.getMessageBytes()[0])), Param.UpdateType.UI);
										} catch (ParameterEncodingException e) 
										{
											e.printStackTrace();
										}
										break;
									case "params.setup.connstatus":
										try 
										{
											Param<?> param = device.getParam(oid);
											param.setValue(device, Integer.valueOf(Byte.toUnsignedInt(req.getMessageBytes()[0])), Param.UpdateType.UI);
										} catch (ParameterEncodingException e) 
										{
											e.printStackTrace();
										}
										break;
									case "params.test.one":
									case "params.test.two":
										//Cycle the config status down or up depending on the sign of the request byte.
										try 
										{
											Param<?> tp = device.getParam(OIDUtils.getFrom("params.setup.configstatus"));
											int curval = ((Number)tp.getValue(0)).intValue();
											// A negative byte steps the status down and anything
											// else steps it up, wrapping within 0..2: 0 down gives
											// 2, 2 up gives 0.
											if (req.getMessageBytes()[0] < 0)
											{
												if (--curval < 0)
													curval = 2;
											}
											else if (++curval > 2)
												curval = 0;
											tp.setValue(device, curval, Param.UpdateType.UI);
										} catch (ParameterEncodingException e) 
										{
											e.printStackTrace();
										}
										break;
									case "paint.shading.connstatus":
//										*Status received from camera on all state changes.
											break;
									case "paint.menus.lock":
										ProtocolParamAdapter.updateMenuLock(req, device);
										break;
									case "markDeviceInit":
										device.setDeviceInitialized(true);
										try 
										{
											Param<?> param = device.getParam(OIDUtils.getFrom("params.setup.configstatus"));
											param.setValue(device, Integer.valueOf(2), 0, Param.UpdateType.SetResponse);
										} 
										catch (ParameterEncodingException e) 
										{
											e.printStackTrace();
										}
										break;
									// Replaces the message with the text of params.util.cmdline,
									// then falls through to default so it is sent.
									case "params.util.cmdsend":
										Param<?> cmdparam = device.getParam(OIDUtils.getFrom("params.util.cmdline"));
										String cmd = cmdparam.getValueAsString();
										req.setMessageBytes(cmd.getBytes());
									default:
										sendMessage(req);
										break;
									case "paintbox.bars.on":
									case "paint.menus.onscreen":
										if (ProtocolParamAdapter.validateMenuMessage(req, device))
										{
											sendMessage(req);
										} else 
											try 
											{
												Param<?> param = device.getParam(oid);
												param.setValue(device, Integer.valueOf(0), 0, Param.UpdateType.Report);
											} catch (ParameterEncodingException e) 
											{
												e.printStackTrace();
											}
										break;
								}
							}

						}
						// Cleared only after the queue comes up empty, under the same lock
						// startSender checks. A request put while this loop found the queue
						// empty was not started by its startSender call, so start it here.
						synchronized(sender)
						{
							inProgress = false;
							if ((connection.isStarted()) && (!closed) && (pcq.size() > 0))
								startSender();
						}
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void sendHeartbeat(SonyCameraParamChangeRequest req)
	{
		if (closed)
			return;
		//Add the request to the queue and start the sender
		synchronized(sender)
		{
			pcq.put(req);
			// Each heartbeat raises the miss count; any received line clears it again.
			incrementHeartbeat();
			startSender();
		}
	}
	
	public void incrementHeartbeat() 
	{
		// Too many unanswered heartbeats: report both config and connection status as 0.
		if (!hb.incrementHeartbeat())
		{
			try 
			{
				Param<?> p = device.getParam(OIDUtils.getFrom("params.setup.configstatus"));
				p.setValue(device, Integer.valueOf(0), Param.UpdateType.SetResponse);
				p = device.getParam(OIDUtils.getFrom("params.setup.connstatus"));
				p.setValue(device, Integer.valueOf(0), 0, Param.UpdateType.SetResponse);
			} catch (ParameterEncodingException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public void clearHeartbeat()
	{
		hb.clearHeartbeat();
		Param<?> p = device.getParam(OIDUtils.getFrom("params.setup.configstatus"));
		int curstatus = ((Number)p.getValue(0)).intValue();
		switch (curstatus)
		{
			// Status 4 goes back to 1 once the camera answers again; 1 and 2 stay as they are.
			case 4: //ready but timeout
				try 
				{
					p.setValue(device, Integer.valueOf(1), Param.UpdateType.SetResponse);
				} catch (ParameterEncodingException e) 
				{
					e.printStackTrace();
				}
				break;
			case 1: //ready to initialize
			case 2: //device initialized (don't change initialized to another value, user has to initialize explicitly)
		}
	}
	
	public void sendParamChange(SonyCameraParamChangeRequest req)
	{
		boolean reject = false;
		if (closed)
			return;
		if (reject)
		{
			req.setRejectChange(true);
			return;
		}
		synchronized(sender)
		{
			pcq.put(req);
			startSender();
		}
	}

	public void sendBytesToWire(OutputStream dos, byte[] bytes, boolean ackRequired) throws IOException
	{
		sendBytesToWire(dos, bytes, ackRequired, 2000);
	}

	public void sendBytesToWire(OutputStream dos, byte[] bytes, boolean ackRequired, int timeout) throws IOException
	{
		if (closed)
			throw new IOException("Closed");
		// Payloads over 255 bytes are refused before anything is written.
		if (bytes.length > 255)
			throw new IOException("Message too long for protocol");
		if (dos == null)
			return;
		synchronized (ackLock)
		{
			try 
			{
				dos.write(bytes);
				// Each message ends with a line feed.
				dos.write(0x0A);
				dos.flush();
				long start = System.currentTimeMillis();
				// Woken by readAndProcessCommand when any line arrives. If nothing comes within a
				// second the message is dropped without waiting for its ack.
				ackLock.wait(1000);
				//If no response arrived within a second, give up on this message.
				if (System.currentTimeMillis()-start > 1000) return;
				// Ack-required messages then wait for one more line, up to the timeout.
				if (ackRequired)
				{
					ackLock.wait(timeout);
				}

			} catch (InterruptedException | IOException e) 
			{
				// An interrupt or write failure closes the whole sender and reports the connection
				// as down.
				close();
				Param<?> p = device.getParam(OIDUtils.getFrom("params.setup.connstatus"));
				try 
				{
					p.setValue(device, Integer.valueOf(0), 0, Param.UpdateType.SetResponse);
				} catch (ParameterEncodingException pe) 
				{
					pe.printStackTrace();
				}
			}
		}
	}

	private void paintBoxConnect(int action)
	{
		paintBoxConnect((action != 0) ? 1 : 0);
	}

	private void sendMessage(SonyCameraParamChangeRequest req) throws IOException
	{
		if (closed)
			return;
		byte bytes[] = req.getMessageBytes();
		boolean ack = req.isAckRequired();
		lastParamChangeRequest = req;
		int timeout = 1000;
		switch (req.getOid().toString())
		{
			case "paint.whitebalance.awb":
			case "paint.whitebalance.abb":
				// Auto white and auto black balance get a 60-second ack timeout; every other
				// message gets 1 second.
				timeout = 60000;
				break;
			default:
				break;
		}
		sendBytesToWire(dos,bytes,ack,timeout);
	}

	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos)
	{
		if ((!connection.isStarted()) || (closed)) return;

		//Clear queue in case leftovers from old connection
		pcq.clear();

		this.socket = socket;
		this.dos = dos;
		device.setOnline(true);
		
		try
		{
			Param<?> param = device.getParam(OIDUtils.getFrom("params.setup.connstatus"));
			param.setValue(device, Integer.valueOf(1), 0, Param.UpdateType.SetResponse);
		} catch (ParameterEncodingException e)
		{
			e.printStackTrace();
		}
		
		//Queue the initial status requests for the camera
		if (!readCameraStatus())
			return;

		//Queue the marker that flags the device as initialized once the status requests have been processed.
		sendParamChange(new SonyCameraParamChangeRequest(OIDUtils.getFrom("markDeviceInit"), 0, new byte[]{}, false, false));
		
		//Start heartbeat
		hb.startHeartbeat();
	}
	
	public void reinitialize()
	{
		hb.stopHeartbeat();
		readCameraStatus();
		hb.startHeartbeat();
		sendParamChange(new SonyCameraParamChangeRequest(OIDUtils.getFrom("markDeviceInit"), 0, new byte[]{}, false, false));
	}

	private boolean readCameraStatus()
	{
		boolean retval = false;
		ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
		SonyCameraParamChangeRequest[] req = null;
		Param<?> p = null;
		
		try 
		{
			for (String pstr : ProtocolParamAdapter._initCameraOids)
				{
					p = device.getParam(OIDUtils.getFrom(pstr));
					if (p != null)
					{
						ObjectID oid = p.getOid();
						switch (oid.toString())
						{
							default:
								req = ppa.getCameraMessageForParam(device, oid);
								break;
							case "paintbox.scene.load_selection":
								req = ppa.getCameraMessageForParam(oid,device.getCurrentScenefileIndex());
								break;
						}
						if (req != null)
						{
							sendParamChange(req[0]);
							// Holds the last init request that was queued.
							finalInitRequest = req[0];
						}
					}
				}
			retval = true;
		} catch (Exception ae) 
		{
			ae.printStackTrace();
		}
		return retval;
	}


	/**
	 * Returns one line without its CR or LF terminator. Returns null at end of stream or when the
	 * line is empty.
	 */
	public byte[] readBytesFromWire(InputStream dis) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//Read both \r or \n, depending on direction.
		while ((socket.isConnected()) && (connection.isStarted()))
		{
			int read = dis.read();
			if (read < 0)
				return null;
			if (read == 0x0D || read == 0x0A) break; //if CR/LF, break
			
			baos.write(read);
		}
		if (baos.size() > 0)
		{
			return baos.toByteArray();
		}

		return null;
	}

	@Override
	public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException
	{
		//Skip if we are no longer connected
		if (closed)
			return false;
		try
		{
			byte[] inBytes = readBytesFromWire(dis);
			//Process only the bytes we were able to receive before error, if any
			if (inBytes != null)
			{
				// Waiters are released before the message is parsed, so a pending send can go on
				// without waiting for the parsing.
				synchronized(ackLock)
				{
					ackLock.notifyAll();
				}
				clearHeartbeat();
				//ignore the device sending an ack byte, as the message has been acked above (NOTE: should never get same ack value from any camera message)
				if ((inBytes.length <= 1) && (inBytes[0] == 0x06)) //ACK
					{
						//*DO NOTHING - the ack processing occurs above, for speed.
					}
				else
				{
					ProtocolParamAdapter.getDefault().processIncomingMessage(inBytes, device);
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
		}
		catch (IOException ioe)
		{
			// I/O errors go back to the connection. Other errors are printed, and true is returned
			// so reading continues.
			throw ioe;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	public void disconnected(Socket socket)
	{
		//Reset the connection status to disconnected
		System.out.println("Disconnect: " + this);
		Param<?> p = device.getParam(OIDUtils.getFrom("params.setup.connstatus"));
		if (p != null)
		{
			// Reports 0 only if the status is not already 0.
			if (((Number)p.getValue(0)).intValue() != 0)
				try 
				{
					p.setValue(device, Integer.valueOf(0), 0, Param.UpdateType.Report);
				} catch (ParameterEncodingException e) 
				{
					e.printStackTrace();
				}
		}
		hb.stopHeartbeat();
	}

	public void close()
	{
		// Set first so the drain loop and later sends stop before the connection is torn down.
		closed = true;
		closeCameraConnection();
	}

	public void closeCameraConnection()
	{
		if (connection != null)
			connection.destroyConnection();
		if (sender != null)
			sender.close();
		synchronized(ackLock)
		{
			// Releases a send that is still waiting for an ack.
			ackLock.notifyAll();
		}
	}
}
