/*
 * Finds attached Kinect cameras by writing the system profiler's USB report as XML into a
 * temporary file, parsing it, and scanning every dict element for one whose _name string matches a
 * fixed camera name and that also has a serial number and a location id. Each match becomes a
 * Kinect holding the serial and a device id string built from the location id by convertDeviceId.
 * Any failure is logged and yields an empty list, and the temporary file is deleted either way.
 */
package com.prisaro.api.sensor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class KinectIDFromMac {
	/**
	 * Pairs a camera's serial number with its converted device id; the fields are package-private
	 * and read directly, as main does.
	 */
	public static class Kinect {
		public Kinect(String SN, String deviceId) {
			super();
			this.SN = SN;
			this.deviceId = deviceId;
		}
		String SN;
		String deviceId;
	}
	public static List <Kinect> getKinectsOnMac () {

		File tmpFile = null;
		try {

			tmpFile = Files.createTempFile("usb_", null).toFile();
			ProcessBuilder pb = new ProcessBuilder("/usr/sbin/system_profiler", "SPUSBDataType", "-xml");
			pb.redirectErrorStream(true);
			pb.redirectOutput(tmpFile);
			Process p = pb.start();
			try {
				// If the wait is interrupted, the interruption is only logged and parsing goes on
				// with whatever the file holds.
				p.waitFor();
			} catch (InterruptedException ex) {
				Logger.getLogger(KinectIDFromMac.class.getName()).log(Level.SEVERE, null, ex);
			}


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
                        // Every external entity, such as a DTD the output refers to, resolves to
                        // empty text, so the parser does not load it.
                        db.setEntityResolver(new EntityResolver(){
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                          return new InputSource(new StringReader(""));
                        }
                        });
			// Parse the profiler output
			Document doc = db.parse(tmpFile);
			//Normalize the xml structure
			doc.getDocumentElement().normalize();

			//get all the <dict> elements
			NodeList lst = doc.getElementsByTagName("dict");

			List <Kinect> kinects = new ArrayList<>();

                        //go through all the <dict>
			for(int i = 0; i < lst.getLength(); ++i) {
                                //get this node
				Node node = lst.item(i);
                                //see what he has in terms of children
				NodeList children = node.getChildNodes();
				// Flags and values are reset for each dict and only its direct children are
				// examined; getElementsByTagName also returns nested dicts, so each level of the
				// report is checked on its own.
				boolean kinectNode = false;
				String sn = "";
				String deviceId = "";

                                //go through all the children
				for (int y=0; y < children.getLength(); y++) {
					Node n = children.item(y);
                                        //is it a key?
					if (n.getNodeName().equals("key")) {
                                                //is this the _name key?
						if (n.getTextContent().equals("_name")) {
                                                        //wait where's his string?
                                                	Node sib = findClosestSibling(n, "string");
							if (sib != null) {
								String name = sib.getTextContent();
								// A dict counts as a camera only when its _name string equals this
								// exact text.
								if (name.equals("Xbox NUI Camera")) {
									kinectNode = true;
								}
							}

						}
                                                //or is this the d_serial_num key?
						if (n.getTextContent().equals("d_serial_num")) {
							Node sibNode = findClosestSibling(n, "string");
							if (sibNode != null) {
								sn = sibNode.getTextContent();
							}

						}
                                                //or is this the g_location_id key?
						if (n.getTextContent().equals("g_location_id")) {
							Node sibNode = findClosestSibling(n, "string");
							if (sibNode != null) {
								deviceId = sibNode.getTextContent();
							}

						}
					}
				}

                                //if we found our kinect dict
				if (kinectNode && !sn.isEmpty() && !deviceId.isEmpty()) {
					// A dict missing either the serial or the location id is skipped even when the
					// name matched.
					kinects.add(new Kinect(sn, convertDeviceId(deviceId)));
				}

			}
			return kinects;

		} catch (Exception ex) {
			// Any exception lands here, including an IOException when the profiler cannot be
			// started or a NumberFormatException from convertDeviceId, and the method falls
			// through to return an empty list.
			Logger.getLogger(KinectIDFromMac.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (tmpFile != null) {
				// The temporary file is removed on both the success and the failure path.
				tmpFile.delete();
			}
		}

		return new ArrayList<>();



	}

	/**
	 * Returns the first following sibling with the given node name, skipping whitespace text nodes
	 * and anything else in between, or null when none follows.
	 */
	private static Node findClosestSibling(Node n, String nodeName) {
		Node t = n;
		while (t.getNextSibling()!=null) {
			t = t.getNextSibling();
			if (t!=null && t.getNodeName().equals(nodeName)) {
				return t;
			}
		}
		return null;
	}

        /**
         * Converts one hexadecimal digit, in either case, to its value 0 to 15; any other text
         * goes to Integer.parseInt and throws unless it is a decimal number.
         */
        private static int hex2int(String s)
        {
          return (s.equalsIgnoreCase("A")?10:
                 (s.equalsIgnoreCase("B")?11:
                 (s.equalsIgnoreCase("C")?12:
                 (s.equalsIgnoreCase("D")?13:
                 (s.equalsIgnoreCase("E")?14:
                 (s.equalsIgnoreCase("F")?15:Integer.parseInt(s)))))));

        }
	// Converts a location id such as "0x..../N" to an OpenNI device id "045e/02ae@bus/N"
	private static  String convertDeviceId(String deviceId) {
		String newId = "045e/02ae@";
		int idx = deviceId.indexOf("x");
		// Takes the two characters right after the first x as the bus number in hex; fewer than
		// two characters after the x makes substring throw.
		String busNum = deviceId.substring(idx+1, idx+1+2);
		// Worked example: for "0x14100000 / 5", busNum is "14", giving 1*16+4 = 20; the text after
		// "/" is " 5", trimmed to 5, so the result ends in "@20/5".
		int busId = hex2int(busNum.substring(0,1))*16+hex2int(busNum.substring(1));
		int idx2 = deviceId.indexOf("/");
		String busPos = deviceId.substring(idx2+1);
		int pos = Integer.parseInt(busPos.trim());
                
		newId += busId + "/" + pos;
		return newId;
	}

	/**
	 * Prints each detected camera's serial and device id, one per line.
	 */
	public static void main(String[] args) {
		List<Kinect> kinects = getKinectsOnMac();
		for (Kinect kinect : kinects) {
			System.out.println("Kinect: "+ kinect.SN + " => " + kinect.deviceId);
		}
	}
}
