/*
 * Runs Iv2List against a small HTTP server started as a separate Java process, which serves a temp
 * XML file and prints each request it gets. Iv2List reports only on standard output, so getList
 * swaps System.out for a buffer around the call. The cases are a valid list that prints nothing, a
 * body that isn't XML, and a refused connection after the server is stopped.
 */
package com.torrodor.intravue;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class Iv2ListTest {

    static String getList() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buf ) );
        new Iv2List().getListFromHost( "127.0.0.1" );
        // Restores the real stream so that later output is not lost in the buffer.
        System.setOut( out );
        return buf.toString();
    }

    @Test
    public void readsTheListThroughTheStandIn() throws Exception {
        File list = File.createTempFile( "iv2list", ".xml" );
        Files.write( list.toPath(), "<list><node ip=\"192.0.2.21\" idc=\"8\" port=\"2\"/></list>".getBytes() );
        Process standIn = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java",
                "stubs/Iv2ListStandIn.java", list.getPath() ).redirectErrorStream( true ).start();
        try {
            BufferedReader lines = new BufferedReader( new InputStreamReader( standIn.getInputStream() ) );
            // Waiting for the serving line makes sure the server is listening before Iv2List
            // connects.
            assertTrue( lines.readLine().startsWith( "Iv2ListStandIn: serving" ) );

            assertEquals( "", getList() );
            assertEquals( "Iv2ListStandIn: GET /iv2/list", lines.readLine() );

            Files.write( list.toPath(), "not xml".getBytes() );
            assertTrue( getList().contains( "Iv2List: iv2/list doc is null" ) );
        }
        finally {
            standIn.destroy();
            // Waiting for the process to end frees its port, so the last check meets a refused
            // connection.
            standIn.waitFor();
            list.delete();
        }
        assertTrue( getList().startsWith( "Iv2List:  Exception > Connection refused" ) );
    }
}
