/*
 * Stand-in for the scanner's own web service, which can't be had here. It serves the XML file
 * named on its command line at http://127.0.0.1:8765/iv2/list, reading the file anew for each
 * request and logging each request to standard output, until it is stopped.
 *
 *     java stubs/Iv2ListStandIn.java list.xml
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Iv2ListStandIn {

    public static void main( String[] args ) throws Exception {
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 8765 ), 0 );
        server.createContext( "/iv2/list", exchange -> {
            System.out.println( "Iv2ListStandIn: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() );
            byte[] body = Files.readAllBytes( Paths.get( args[0] ) );
            exchange.getResponseHeaders().set( "Content-Type", "text/xml" );
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        System.out.println( "Iv2ListStandIn: serving " + args[0] + " at http://127.0.0.1:8765/iv2/list" );
    }
}
