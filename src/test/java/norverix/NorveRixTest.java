/*
 * Tests NorveRix against a local HTTP server on port 8080, which serves a version string, a
 * download link and a generated jar whose main class writes a marker file. Each test checks the
 * files left in the working directory, the paths requested, and the titles of the error dialogs
 * shown. Before each test, prepara clears leftover files and starts a timer that records and
 * closes modal dialogs. serve starts the server on its first call in a test, and encerra stops it
 * after the test.
 */
package norverix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.JDialog;
import javax.swing.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NorveRixTest {

    /**
     * The link served at /arquivo points to this same server, so the handler also answers the jar
     * download.
     */
    private static final String LINK = "http://localhost:8080/dist/circulacao.jar";

    // O que o jar baixado executa: deixa uma marca no diretório de trabalho
    public static class Marca {
        public static void main(String[] args) throws Exception {
            Files.writeString(Path.of("marca"), "ok");
        }
    }

    /**
     * Maps each request path to its response body; serve fills it and the handler reads it on
     * every request.
     */
    private final Map<String, byte[]> arquivos = new HashMap<>();
    /**
     * Records every requested path; it is synchronized because the handler runs on server threads.
     */
    private final List<String> pedidos = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the Swing timer and read by the test thread, so access goes through a synchronized
     * list.
     */
    private final List<String> titulos = Collections.synchronizedList(new ArrayList<>());
    private HttpServer servidor;
    private Timer fechaDialogos;

    @Before
    public void prepara() throws Exception {
        // Each test starts with no local version file, jar or marker left by an earlier run.
        for (String nome : new String[] { "versao", "circulacao.jar", "marca" }) {
            Files.deleteIfExists(Path.of(nome));
        }
        // Os diálogos de erro são modais: anota o título e fecha
        fechaDialogos = new Timer(100, e -> {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    titulos.add(((JDialog) janela).getTitle());
                    janela.dispose();
                }
            }
        });
        fechaDialogos.start();
    }

    @After
    public void encerra() {
        fechaDialogos.stop();
        if (servidor != null) {
            // Stopping with a delay of 0 closes the server at once, so the next test can bind port
            // 8080 again.
            servidor.stop(0);
        }
    }

    private void serve(String versao, String link, byte[] jar) throws Exception {
        arquivos.put("/versao", versao.getBytes());
        arquivos.put("/arquivo", link.getBytes());
        arquivos.put("/dist/circulacao.jar", jar);
        // Later calls in the same test only replace the bodies in arquivos, which the running
        // handler picks up on the next request.
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            servidor.createContext("/", troca -> {
                String caminho = troca.getRequestURI().getPath();
                pedidos.add(caminho);
                byte[] corpo = arquivos.get(caminho);
                // A path with no body gets a 404, and length -1 means no body is sent.
                troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
                if (corpo != null) {
                    troca.getResponseBody().write(corpo);
                }
                troca.close();
            });
            servidor.start();
        }
    }

    private byte[] jarComMarca(String comentario) throws Exception {
        Manifest manifesto = new Manifest();
        manifesto.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifesto.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Marca.class.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifesto)) {
            // The comment makes each version's jar bytes differ, so assertArrayEquals shows that
            // the newly served jar was saved.
            jar.setComment(comentario);
            // The entry name matches the nested class's binary name under its package, so the
            // manifest's Main-Class resolves.
            jar.putNextEntry(new JarEntry("norverix/NorveRixTest$Marca.class"));
            jar.write(Marca.class.getResourceAsStream("NorveRixTest$Marca.class").readAllBytes());
        }
        return bytes.toByteArray();
    }

    private void esperaMarca() throws Exception {
        // Waits at most 100 × 100 ms, about 10 s, for the launched jar to write the marker.
        for (int i = 0; i < 100 && !Files.exists(Path.of("marca")); i++) {
            Thread.sleep(100);
        }
        // Deleting the marker both proves it existed and resets it for the next loop pass.
        assertTrue("o jar não foi executado", Files.deleteIfExists(Path.of("marca")));
    }

    @Test
    public void semVersaoOuComVersaoDiferenteBaixaGravaVersaoEExecuta() throws Exception {
        // 1.0: sem arquivo de versão; 1.1: versão local diferente
        for (String versao : new String[] { "1.0", "1.1" }) {
            byte[] jar = jarComMarca(versao);
            serve(versao, LINK, jar);
            // The files are read right after the constructor returns, so the test relies on the
            // download and the writes finishing within it.
            new NorveRix();
            assertArrayEquals(jar, Files.readAllBytes(Path.of("circulacao.jar")));
            assertEquals(versao, Files.readString(Path.of("versao")));
            esperaMarca();
        }
        assertTrue(titulos.isEmpty());
    }

    @Test
    public void versaoAtualizadaNaoBaixaEExecuta() throws Exception {
        serve("1.0", LINK, jarComMarca("1.0"));
        Files.writeString(Path.of("versao"), "1.0");
        // This local jar also writes the marker, so a run without any download still satisfies
        // esperaMarca.
        Files.write(Path.of("circulacao.jar"), jarComMarca("local"));
        new NorveRix();
        assertFalse(pedidos.contains("/dist/circulacao.jar"));
        esperaMarca();
    }

    @Test
    public void falhasMostramDialogosDeErro() throws Exception {
        // No server is listening yet, so the version request fails to connect.
        new NorveRix();
        assertEquals(List.of("Problema de conexão"), titulos);

        titulos.clear();
        // The link points to a path the server does not serve, so the download gets a 404.
        serve("1.0", "http://localhost:8080/dist/circulacao.zip", new byte[0]);
        new NorveRix();
        assertEquals("Problema ao baixar atualizações", titulos.get(0));
        // When the download fails, the version file must not be written.
        assertFalse(Files.exists(Path.of("versao")));
    }
}
