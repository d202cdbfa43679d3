// Stand-in do sistema desktop de circulação da biblioteca (não é o sistema real):
// o jar que o NorveRix baixa e executa; só abre uma janela.
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Circulacao {

    public static void main(String[] args) {
        JFrame janela = new JFrame("Circulação");
        janela.add(new JLabel("Sistema de circulação da biblioteca em execução", JLabel.CENTER));
        janela.setSize(400, 120);
        janela.setLocationRelativeTo(null);
        janela.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        janela.setVisible(true);
    }
}
