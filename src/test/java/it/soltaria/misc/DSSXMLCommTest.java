/*
 * With nothing listening on the port, sendCertMsg must throw, while sendLogMsg only prints the
 * failure.
 */
package it.soltaria.misc;

import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

public class DSSXMLCommTest {

  @Test
  public void unreachableDssFailsTheSendButNotTheLog() throws Exception {
    // Binding port 0 and then closing the socket gives a port that was just free, so connections
    // to it are refused.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    DSSXMLComm comm = new DSSXMLComm("http://localhost:" + port + "/");

    try {
      comm.sendCertMsg("C1", new byte[] {1, 2, 3}, "P1");
      fail("sendCertMsg senza DSS in ascolto");
    } catch (Exception expected) {
    }
    comm.sendLogMsg("C1", "Operazione annullata");
  }
}
