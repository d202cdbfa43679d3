/*
 * A launcher that compares a remote version string with the one stored in a local file named
 * versao, downloads a fresh jar when they differ, and then starts that jar in a separate java
 * process. The constructor loads the settings, calls the version check, runs the download only
 * when the check returns something other than the sentinel "ATUALIZADA", and always runs the
 * launch step last. The jar link is read from a remote text file, and the jar's local name is the
 * last path segment of that link.
 */
package norverix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JOptionPane;

public class NorveRix {

    public static void main(String[] args) {
        new NorveRix();
    }

    public NorveRix() {
        Properties properties = System.getProperties();
        try {
            // The settings are merged into the JVM's system properties object, so the
            // url_versao_jar and url_arquivo_jar keys are read from that same object.
            properties.load(ClassLoader.getSystemResourceAsStream("norverix/norveRix.properties"));
            String novaVersao = verificaNovaVersaoSistema(properties);
            String linkEnderecoBaixarJar = null;
            // "ATUALIZADA" means the local copy is current; any other value is the remote version
            // string to download.
            if (!novaVersao.equalsIgnoreCase("ATUALIZADA")) {
                linkEnderecoBaixarJar = atualizaVersaoJarBiblioteca(properties, novaVersao);
            }
            // The launch step still runs when the download failed, because the download method
            // handles its own IOException and still returns the link, so the existing local jar is
            // started.
            executaJarBiblioteca(properties, linkEnderecoBaixarJar);
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "Não foi possível criar uma conexão com o servidor de atualização. Verifique sua conexão com a internet. Caso o problema persista, contate o suporte.", "Problema de conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    private String verificaNovaVersaoSistema(Properties properties) throws IOException {
        String URL_VERSAO_JAR = properties.getProperty("url_versao_jar");
        URL urlLinkVersao = new URL(URL_VERSAO_JAR);
        // Only the first line of the remote response counts as the version.
        BufferedReader inLinkVersao = new BufferedReader(new InputStreamReader(urlLinkVersao.openConnection().getInputStream()));
        String versaoAtual = inLinkVersao.readLine();
        inLinkVersao.close();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("versao"));
        } catch (FileNotFoundException fnfex) {
            System.out.println("[LOG] Primeira vez que está executando: Não existe o arquivo de versão local, baixar nova versão ");
            return versaoAtual;
        }
        String versaoLocal = null;
        // An empty local file gives ready() false and is handled like a first run, so the download
        // happens again.
        if (in != null && in.ready()) {
            versaoLocal = in.readLine();
            in.close();
            // The comparison ignores case, so a local "v1.2" matches a remote "V1.2" and the
            // result is "ATUALIZADA".
            if (versaoLocal != null && versaoLocal.equalsIgnoreCase(versaoAtual)) {
                System.out.println("[LOG] Versao local igual a versao Atual: Não baixa nova versão ");
                return "ATUALIZADA";
            } else {
                System.out.println("[LOG] Versao local diferente da versao Atual: Baixar nova versão " + versaoAtual);
                return versaoAtual;
            }
        } else {
            in.close();
            System.out.println("[LOG] Primeira vez que está executando: Não existe o arquivo de versão local, baixar nova versão ");
            return versaoAtual;
        }
    }

    private String atualizaVersaoJarBiblioteca(Properties properties, String novaVersao) throws IOException {
        // Ler o link do arquivo
        URL urlLink = new URL(properties.getProperty("url_arquivo_jar"));
        BufferedReader inLink = new BufferedReader(new InputStreamReader(urlLink.openConnection().getInputStream()));
        // Only the first line is used as the jar URL. If the response is empty, the download is
        // skipped and null is returned, and the launch step then fetches the link itself.
        String linkEnderecoBaixarJar = inLink.readLine();
        inLink.close();

        // Baixar o arquivo e sobrescrever o arquivo local
        System.out.println("[LOG] Baixando jar: " + linkEnderecoBaixarJar);

        URL urlJar = null;
        URLConnection con = null;
        JanelaProgresso jp = null;
        if (linkEnderecoBaixarJar != null) {
            try {
                urlJar = new URL(linkEnderecoBaixarJar);
                con = urlJar.openConnection();
                // The progress window receives the advertised size, which is -1 when the server
                // does not send one.
                jp = new JanelaProgresso(con.getContentLength());
                byte b[] = new byte[50 * 1024];
                int lidos = 0;

                // O nome do arquivo é o que vem depois do último "barra" ('/')
                String ARQUIVO_JAR = extraiNomeArquivoModuloCirculacao(linkEnderecoBaixarJar);
                // Baixa para um arquivo parcial: o jar local só é trocado quando o download termina inteiro
                File parcial = new File(ARQUIVO_JAR + ".parcial");
                // The try-with-resources block closes both streams before the size check below, so
                // the partial file's length is final when it is measured.
                try (FileOutputStream out = new FileOutputStream(parcial);
                        DataInputStream in = new DataInputStream(con.getInputStream())) {
                    while ((lidos = in.read(b)) != -1) {
                        out.write(b, 0, lidos);
                        jp.atualizaProgresso(lidos);
                    }
                }
                // The check is skipped when the size is unknown. With 1200 bytes advertised and
                // 1000 received, an exception is thrown and the previous jar stays untouched.
                if (con.getContentLength() >= 0 && parcial.length() != con.getContentLength()) {
                    throw new IOException("Download incompleto: " + parcial.length() + " de " + con.getContentLength() + " bytes");
                }
                Files.move(parcial.toPath(), new File(ARQUIVO_JAR).toPath(), StandardCopyOption.REPLACE_EXISTING);
                jp.setVisible(false);
                jp.dispose();

                // Atualizar o arquivo de versão
                System.out.println("[LOG] Atualizando arquivo de versão local para a versao: " + novaVersao);
                // The version file is written only after the jar has been replaced, so an
                // interrupted download is attempted again on the next run.
                BufferedWriter outArquivo = new BufferedWriter(new FileWriter("versao"));
                outArquivo.write(novaVersao);
                outArquivo.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Não foi possível baixar as atualizações para o sistema desktop de circulação da biblioteca. Verifique sua conexão com a internet ou as permissão para executar programas do seu Sistema Operacional e tente novamente. Caso o problema persista, contate o suporte.", "Problema ao baixar atualizações", JOptionPane.ERROR_MESSAGE);
                // jp is still null if the failure happened before the window was created, for
                // example while opening the connection.
                if (jp != null) {
                    jp.setVisible(false);
                    jp.dispose();
                }
            }
        }
        return linkEnderecoBaixarJar;
    }

    private void executaJarBiblioteca(Properties properties, String linkEnderecoBaixarJar) throws IOException {
        // Se nenhuma versao nova foi baixada, o link ainda precisa ser lido
        if (linkEnderecoBaixarJar == null) {
            // Ler o link do arquivo
            URL urlLink = new URL(properties.getProperty("url_arquivo_jar"));
            BufferedReader inLink = new BufferedReader(new InputStreamReader(urlLink.openConnection().getInputStream()));
            linkEnderecoBaixarJar = inLink.readLine();
            inLink.close();
        }

        String ARQUIVO_JAR = extraiNomeArquivoModuloCirculacao(linkEnderecoBaixarJar);
        System.out.println("[LOG] Executando aplicação da biblioteca: " + ARQUIVO_JAR);
        // The jar's relative name resolves against the working directory. Passing an array avoids
        // shell splitting, and the launcher does not wait for the child process.
        Runtime.getRuntime().exec(new String[] { "java", "-jar", ARQUIVO_JAR });
    }

    private String extraiNomeArquivoModuloCirculacao(String linkEnderecoBaixarJar) throws IOException {
        // A link ending in /dir/app.jar yields app.jar. A link with no slash makes lastIndexOf
        // return -1, so the whole string is used.
        String ARQUIVO_JAR = linkEnderecoBaixarJar.substring(linkEnderecoBaixarJar.lastIndexOf("/") + 1, linkEnderecoBaixarJar.length());
        if (ARQUIVO_JAR == null || !ARQUIVO_JAR.endsWith(".jar")) {
            throw new IOException("Nome de arquivo jar inválido: " + ARQUIVO_JAR);
        }
        return ARQUIVO_JAR;
    }
}
