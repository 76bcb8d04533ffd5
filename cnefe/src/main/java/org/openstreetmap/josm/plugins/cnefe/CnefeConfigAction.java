/*
 * Shows a modal settings dialog for the CNEFE plugin and writes the chosen values back to JOSM
 * preferences. When the action fires, the current preferences are read, and a stacked panel of
 * sections (proximity distance, duplicate place names, the 102/103 rule, the MVT imagery layer,
 * auto-update and the duplicate IBGE check) is built with those values. The dialog then loops
 * until the MVT URL is valid and the imagery entry is applied, or the user cancels. Only after
 * everything is saved are the split action, the conflict panel and the live place monitor told to
 * refresh, so they see the new values.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.spi.preferences.Config;

public class CnefeConfigAction extends JosmAction {
  /**
   * Created eagerly and exposed through getInstance; the constructor is private, so this is the
   * only instance.
   */
  private static final CnefeConfigAction INSTANCE = new CnefeConfigAction();

  public static final String PREF_DISTANCE = "plugins.cnefe.distance.threshold";
  public static final String PREF_CHECK_DUPLICATE_IBGE = "plugins.cnefe.check.duplicate.ibge";
  public static final String PREF_REQUIRE_IBGE_ON_102_103 = "plugins.cnefe.require.ibge.102.103";
  public static final String PREF_PLACE_FAR_METERS = "plugins.cnefe.places.far_meters";
  public static final String PREF_PLACE_LIVE = "plugins.cnefe.places.live";
  public static final String PREF_MVT_URL = "plugins.cnefe.mvt.url";

  private CnefeConfigAction() {
    // No icon and no shortcut are given, and the final false keeps the action out of the toolbar.
    super("Configurações do CNEFE 2022...", null,
        "Configura opções do plugin e do Validador CNEFE 2022", null, false);
  }

  public static CnefeConfigAction getInstance() {
    return INSTANCE;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Current preference values
    double currentVal = Config.getPref().getDouble(PREF_DISTANCE, 30.0);
    boolean checkIbge = Config.getPref().getBoolean(PREF_CHECK_DUPLICATE_IBGE, false);
    boolean require102103Ibge = Config.getPref().getBoolean(PREF_REQUIRE_IBGE_ON_102_103, true);
    double currentFarMeters = Config.getPref().getDouble(PREF_PLACE_FAR_METERS, 3000.0);
    boolean currentLiveEnabled = Config.getPref().getBoolean(PREF_PLACE_LIVE, true);
    String currentMvtUrl = Config.getPref().get(PREF_MVT_URL, "");
    // Auto-sync and auto-update are read through their owning classes rather than through a key
    // constant here, but they are written back under literal keys further down.
    boolean autoSyncMvt = CnefeMvtTokenSync.isAutoSyncEnabled();
    boolean autoUpdate = CnefeAutoUpdater.isAutoUpdateEnabled();

    // Build layout
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel, javax.swing.BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    // --- Seção: Distância de Proximidade - Validação de POIs ---
    JPanel distPanel = new JPanel(new java.awt.BorderLayout(5, 5));
    distPanel.setBorder(BorderFactory.createTitledBorder(" Distância de Proximidade - Validação de POIs "));

    // The stored value is rounded and clamped to the slider's 0..1000 range, so a stored 1500.4
    // shows as 1000, and pressing OK saves 1000.
    int initialThresholdMeters = (int) Math.round(currentVal);
    initialThresholdMeters = Math.max(0, Math.min(1000, initialThresholdMeters));
    JLabel distLabel = new JLabel(String.format("Distância limite (metros)(padrão:30): %d", initialThresholdMeters));
    JSlider distSlider = new JSlider(0, 1000, initialThresholdMeters);
    distSlider.setMajorTickSpacing(200);
    distSlider.setMinorTickSpacing(50);
    distSlider.setPaintTicks(true);
    distSlider.setPaintLabels(true);
    // Keeps the label text in step with the slider while it is dragged; the preference is only
    // written on OK.
    distSlider.addChangeListener(ev -> {
      distLabel.setText(String.format("Distância limite (metros)(padrão:30): %d", distSlider.getValue()));
    });
    distPanel.add(distLabel, java.awt.BorderLayout.NORTH);
    distPanel.add(distSlider, java.awt.BorderLayout.CENTER);

    // --- Seção: Possíveis Nomes de lugares duplicados ---
    JPanel placesPanel = new JPanel();
    placesPanel.setLayout(new javax.swing.BoxLayout(placesPanel, javax.swing.BoxLayout.Y_AXIS));
    placesPanel.setBorder(BorderFactory.createTitledBorder(" Possíveis Nomes de lugares duplicados "));

    JPanel farRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 2));
    farRow.add(new JLabel("Raio para nomes iguais ou similares (metros):"));
    int farMetersVal = (int) Math.round(currentFarMeters);
    // Clamped to the spinner model's bounds of 100..100000, stepping by 100; a stored 50 shows and
    // saves as 100.
    farMetersVal = Math.max(100, Math.min(100000, farMetersVal));
    JSpinner farSpinner = new JSpinner(new SpinnerNumberModel(farMetersVal, 100, 100000, 100));
    farRow.add(farSpinner);

    JCheckBox liveCheck = new JCheckBox(
        "Ativar notificações em tempo real para possíveis nomes de lugares duplicados", currentLiveEnabled);

    placesPanel.add(farRow);
    placesPanel.add(liveCheck);

    // --- Seção: Regras de Nomes Similares (102 e 103) ---
    JPanel similarRulesPanel = new JPanel(new java.awt.BorderLayout(5, 4));
    similarRulesPanel.setBorder(BorderFactory.createTitledBorder(
        " Regras de Nomes Similares e Tags Comuns (102 e 103) "));
    JCheckBox require102103IbgeCheck = new JCheckBox(
        "Exigir que apenas um item da dupla tenha IBGE:COD_UNICO_ENDERECO (e o outro não)",
        require102103Ibge);
    JLabel similarRulesNote = new JLabel(
        "<html><body style='width: 420px;'>"
        + "Ativado por padrão. Só gera aviso de nomes similares ou proximidade com tags comuns quando "
        + "<b>exatamente um</b> objeto tem <b>IBGE:COD_UNICO_ENDERECO</b> e o outro não. "
        + "Desmarque para deixar a comparação livre entre quaisquer pares próximos.</body></html>");
    similarRulesNote.setFont(similarRulesNote.getFont().deriveFont(Font.PLAIN, 11.5f));
    similarRulesPanel.add(require102103IbgeCheck, java.awt.BorderLayout.NORTH);
    similarRulesPanel.add(similarRulesNote, java.awt.BorderLayout.CENTER);

    // --- Seção: Camada MVT nas Imagens do JOSM ---
    JPanel mvtPanel = new JPanel();
    mvtPanel.setLayout(new javax.swing.BoxLayout(mvtPanel, javax.swing.BoxLayout.Y_AXIS));
    mvtPanel.setBorder(BorderFactory.createTitledBorder(" Camada MVT nas Imagens do JOSM "));

    JTextField mvtUrlField = new JTextField(currentMvtUrl, 38);
    mvtUrlField.setToolTipText("URL MVT sincronizada automaticamente com sua conta OSM autenticada no JOSM");
    JButton mvtClearButton = new JButton("Limpar / Remover");
    // Clearing only empties the field; on OK an empty URL is passed to syncImageryEntry and
    // stored, and a removal notice is shown if a URL was set before.
    mvtClearButton.addActionListener(ev -> mvtUrlField.setText(""));
    JPanel mvtUrlPanel = new JPanel(new java.awt.BorderLayout(5, 0));
    mvtUrlPanel.add(mvtUrlField, java.awt.BorderLayout.CENTER);
    mvtUrlPanel.add(mvtClearButton, java.awt.BorderLayout.EAST);
    String cachedUid = CnefeMvtTokenSync.getCachedUid();
    // getCachedUid is dereferenced without a null check, so it must return a non-null string; a
    // blank value selects the generic authentication text.
    String tokenStatus = !cachedUid.isBlank()
        ? "Conta OSM verificada no JOSM (UID: " + cachedUid + ")"
        : "Autenticação OSM via JOSM (verificada automaticamente ao sincronizar)";

    JCheckBox autoSyncCheck = new JCheckBox(
        "Sincronizar token aprovado automaticamente ao iniciar o JOSM", autoSyncMvt);
    JButton syncNowButton = new JButton("Sincronizar agora");
    // Starts a background sync with true, while the post-save sync below passes false.
    syncNowButton.addActionListener(ev -> CnefeMvtTokenSync.syncAsync(true));
    JPanel mvtSyncPanel = new JPanel(new java.awt.BorderLayout(5, 0));
    mvtSyncPanel.add(autoSyncCheck, java.awt.BorderLayout.CENTER);
    mvtSyncPanel.add(syncNowButton, java.awt.BorderLayout.EAST);
    JLabel tokenStatusLabel = new JLabel("<html><small>" + tokenStatus + "</small></html>");
    JLabel mvtNote = new JLabel(
        "<html><body style='width: 420px;'>"
        + "Adiciona ou atualiza automaticamente <b>CNEFE 2022 / IBGE</b> (<b>mvt[25]</b>) "
        + "usando a conta OSM logada no JOSM. Parâmetros <code>z={z}</code> são convertidos para "
        + "<code>z={zoom}</code>. Deixe em branco para remover.</body></html>");
    mvtNote.setFont(mvtNote.getFont().deriveFont(Font.PLAIN, 11.5f));
    mvtPanel.add(mvtUrlPanel);
    mvtPanel.add(Box.createVerticalStrut(4));
    mvtPanel.add(mvtSyncPanel);
    mvtPanel.add(tokenStatusLabel);
    mvtPanel.add(Box.createVerticalStrut(2));
    mvtPanel.add(mvtNote);

    // --- Seção: Atualização Automática ---
    JPanel autoUpdatePanel = new JPanel(new java.awt.BorderLayout(5, 4));
    autoUpdatePanel.setBorder(BorderFactory.createTitledBorder(" Atualização Automática do Plugin "));
    JCheckBox autoUpdateCheck = new JCheckBox(
        "Verificar e baixar novas versões automaticamente ao iniciar o JOSM", autoUpdate);
    JButton checkNowButton = new JButton("Verificar agora");
    // Runs a background update check on demand with true, independent of the checkbox state.
    checkNowButton.addActionListener(ev -> CnefeAutoUpdater.checkForUpdatesAsync(true));
    JPanel autoUpdateRow = new JPanel(new java.awt.BorderLayout(5, 0));
    autoUpdateRow.add(autoUpdateCheck, java.awt.BorderLayout.CENTER);
    autoUpdateRow.add(checkNowButton, java.awt.BorderLayout.EAST);
    JLabel autoUpdateNote = new JLabel(
        "<html><body style='width: 420px;'>"
        + "Baixa o <b>.jar</b> atualizado quando houver mudança em relação à versão instalada. "
        + "Se o JOSM já estiver aberto, reinicie-o para carregar a nova versão.</body></html>");
    autoUpdateNote.setFont(autoUpdateNote.getFont().deriveFont(Font.PLAIN, 11.5f));
    autoUpdatePanel.add(autoUpdateRow, java.awt.BorderLayout.NORTH);
    autoUpdatePanel.add(autoUpdateNote, java.awt.BorderLayout.CENTER);

    // --- Seção: IBGE:COD_UNICO_ENDERECO Duplicado ---
    JPanel ibgePanel = new JPanel(new java.awt.BorderLayout(5, 6));
    ibgePanel.setBorder(BorderFactory.createTitledBorder(" IBGE:COD_UNICO_ENDERECO Duplicado "));
    JCheckBox checkIbgeBox = new JCheckBox("Ativar verificação e resolução de IBGE:COD_UNICO_ENDERECO duplicado",
        checkIbge);
    JLabel ibgeNote = new JLabel(
        "<html><body style='width: 420px;'><b>Atenção:</b> Esta funcionalidade foi desativada por padrão por não "
        + "se tratar de um problema real. Mas que pode ser reativada se em algum momento "
        + "a comunidade decidir que é um problema.</body></html>");
    ibgeNote.setFont(ibgeNote.getFont().deriveFont(Font.PLAIN, 11.5f));
    ibgePanel.add(checkIbgeBox, java.awt.BorderLayout.NORTH);
    ibgePanel.add(ibgeNote, java.awt.BorderLayout.CENTER);

    mainPanel.add(distPanel);
    mainPanel.add(Box.createVerticalStrut(8));
    mainPanel.add(placesPanel);
    mainPanel.add(Box.createVerticalStrut(8));
    mainPanel.add(similarRulesPanel);
    mainPanel.add(Box.createVerticalStrut(8));
    mainPanel.add(mvtPanel);
    mainPanel.add(Box.createVerticalStrut(8));
    mainPanel.add(autoUpdatePanel);
    mainPanel.add(Box.createVerticalStrut(8));
    mainPanel.add(ibgePanel);

    int option;
    // Re-show the dialog until the input is valid and applied, or the user cancels
    while (true) {
      option = JOptionPane.showConfirmDialog(MainApplication.getMainFrame(), mainPanel,
          "CNEFE 2022 - Configurações", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      if (option != JOptionPane.OK_OPTION) {
        return;
      }
      // The URL is trimmed and normalized before validation; an empty result skips validation and
      // means the layer should be removed.
      String newMvtUrl = mvtUrlField.getText() != null ? mvtUrlField.getText().trim() : "";
      newMvtUrl = CnefeImageryManager.normalizeMvtUrl(newMvtUrl);
      if (!newMvtUrl.isEmpty() && !CnefeImageryManager.isValidHttpUrl(newMvtUrl)) {
        JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
            "Informe uma URL MVT válida começando com http:// ou https:// (ou deixe em branco para remover).",
            "CNEFE - URL MVT Inválida",
            JOptionPane.WARNING_MESSAGE);
        continue;
      }
      // These preferences are written before the imagery sync, so they stay saved even if that
      // sync fails and the dialog is shown again.
      Config.getPref().putDouble(PREF_DISTANCE, distSlider.getValue());
      Config.getPref().putDouble(PREF_PLACE_FAR_METERS, ((Number) farSpinner.getValue()).doubleValue());
      Config.getPref().putBoolean(PREF_PLACE_LIVE, liveCheck.isSelected());
      Config.getPref().putBoolean(PREF_REQUIRE_IBGE_ON_102_103, require102103IbgeCheck.isSelected());
      // Literal keys are used here instead of constants; renaming them must be kept in step with
      // wherever these settings are read.
      Config.getPref().putBoolean("plugins.cnefe.mvt.auto_sync", autoSyncCheck.isSelected());
      Config.getPref().putBoolean("plugins.cnefe.auto.update", autoUpdateCheck.isSelected());
      Config.getPref().putBoolean(PREF_CHECK_DUPLICATE_IBGE, checkIbgeBox.isSelected());
      try {
        // The imagery entry is updated before the URL is stored, so on failure PREF_MVT_URL and
        // currentMvtUrl keep the old value and a retry compares against it again.
        CnefeImageryManager.syncImageryEntry(newMvtUrl, currentMvtUrl);
        Config.getPref().put(PREF_MVT_URL, newMvtUrl);
        // A non-empty new URL gives the "updated" notice, an empty one after a previous URL gives
        // "removed", and empty to empty gives no notice.
        if (!newMvtUrl.isEmpty()) {
          CnefeImageryManager.notifyImageryUpdated(
              "Camada <b>CNEFE 2022 / IBGE</b> atualizada nas imagens do JOSM.");
        } else if (!currentMvtUrl.isEmpty()) {
          CnefeImageryManager.notifyImageryUpdated(
              "Camada <b>CNEFE 2022 / IBGE</b> removida das imagens do JOSM.");
        }
      } catch (Exception mvtEx) {
        JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
            "Não foi possível atualizar a camada de imagem no JOSM: " + mvtEx.getMessage(),
            "CNEFE - Erro na Camada MVT",
            JOptionPane.ERROR_MESSAGE);
        // Returns to the loop so the user can correct the URL or cancel; the non-URL preferences
        // written above are not rolled back.
        continue;
      }
      // A background sync with false starts only when auto-sync is checked and the URL was left
      // blank.
      if (autoSyncCheck.isSelected() && newMvtUrl.isEmpty()) {
        CnefeMvtTokenSync.syncAsync(false);
      }

      // These refreshes must run after the preferences are written, because the conflict panel,
      // for example, rereads PREF_CHECK_DUPLICATE_IBGE.
      CnefeSplitAction.getInstance().refreshEnabledState();
      CnefeConflictPanel.getInstance().refreshState();
      CnefePlaceLiveMonitor.getInstance().syncLayers();
      return;
    }
  }
}
