/*
 * Shows a download progress window; callers pass each chunk's byte count to atualizaProgresso,
 * which adds it to a running total shown on the bar.
 */
package norverix;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class JanelaProgresso extends JFrame {

    private final JProgressBar barra = new JProgressBar();
    private int lidosAteAgora = 0;

    public JanelaProgresso(int total) {
        super("Baixando atualizações");
        // Sem tamanho informado pelo servidor (-1), a barra fica indeterminada
        barra.setIndeterminate(total <= 0);
        // Negative totals are clamped to zero, so the bar's maximum is never negative.
        barra.setMaximum(Math.max(total, 0));
        barra.setStringPainted(total > 0);
        add(barra);
        setSize(350, 80);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void atualizaProgresso(int lidos) {
        lidosAteAgora += lidos;
        barra.setValue(lidosAteAgora);
    }
}
