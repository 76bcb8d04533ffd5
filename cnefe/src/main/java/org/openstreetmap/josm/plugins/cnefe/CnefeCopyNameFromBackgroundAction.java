/*
 * Turns a left click on the map into a lookup of the nearest named highway feature in the visible
 * background layers, and copies that feature's name to the system clipboard. actionPerformed flips
 * the toggle and calls applyModeState, which attaches or detaches the click listener, the motion
 * listener and the cursor hint layer on the current MapView. A click runs findStreetNameAtClick,
 * which walks the layers in layer-manager order. It queries OsmDataLayer directly and any other
 * layer by reflection, and the first layer that gives a hit within the pixel tolerance wins. The
 * motion listener writes currentPointerPoint and CursorHintPaintable reads it to draw the label.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.actions.ToggleAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.coor.EastNorth;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.gui.layer.Layer;
import org.openstreetmap.josm.gui.layer.MapViewPaintable;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.tools.Logging;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Toggle action que instrumenta o cursor no mapa para copiar o valor {@code name=*} de uma rua
 * (highway=*) presente numa camada de fundo (MVT/Vector ou OSM) para a área de transferência.<br>
 *
 */
public class CnefeCopyNameFromBackgroundAction extends ToggleAction {

    /** Distância máxima (em pixels) entre o clique e a rua para considerar acerto. */
    private static final double MAX_PIXEL_DISTANCE = 14.0;

    /** Texto exibido junto ao cursor para orientar o uso da ferramenta. */
    private static final String CURSOR_HINT_TEXT = "copiar name=* da camada de fundo";

    /** Cursor usado enquanto a ferramenta está ativa. */
    private static final Cursor COPY_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /** Instância singleton da ação. */
    private static final CnefeCopyNameFromBackgroundAction INSTANCE = new CnefeCopyNameFromBackgroundAction();

    /** Última posição do ponteiro usada para desenhar o rótulo de instrução. */
    private Point currentPointerPoint = null;

    /** Camada temporária que desenha a dica junto ao cursor. */
    private final CursorHintPaintable cursorHintPaintable = new CursorHintPaintable();

    /**
     * Construtor privado (singleton).<br>
     * Registra atalho sem tecla padrão, default desativado (toggle).
     */
    private CnefeCopyNameFromBackgroundAction() {
        // The shortcut is registered with VK_UNDEFINED and Shortcut.NONE, so no key is bound by
        // default and the action starts only from a menu, toolbar or a user-assigned key.
        super(
                "Copiar name=* da camada de fundo",
                "background_copy",
                "Ativa/desativa o modo de clique para copiar name=* de ruas (highway=*) em camadas de fundo (MVT ou dados)",
                Shortcut.registerShortcut("cnefe:copyNameFromBackground", "CNEFE: Copiar name=* da camada de fundo",
                        KeyEvent.VK_UNDEFINED, Shortcut.NONE),
                true
        );
        // All instance fields, including both listeners and the hint paintable, are already
        // initialised when this runs, because field initialisers run right after super(). Nothing
        // here attaches listeners; that happens only when applyModeState(true) runs.
        setSelected(false);
    }

    /**
     * Obtém a instância singleton da ação.
     *
     * @return instância única de {@link CnefeCopyNameFromBackgroundAction}
     */
    public static CnefeCopyNameFromBackgroundAction getInstance() {
        return INSTANCE;
    }

    /**
     * Alterna o modo ao acionar no menu/atalho.<br>
     * Atualiza listeners/cursor/camada temporária conforme o novo estado.
     *
     * @param actionEvent evento de alternância (fornecido pelo Swing/JOSM)
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The order matters: the state is flipped first, so isSelected() in the next two calls
        // already reports the new mode.
        this.toggleSelectedState(actionEvent);
        this.notifySelectedState();
        this.applyModeState(this.isSelected());
    }

    /**
     * Aplica (ou remove) os listeners do mapa, a camada temporária (paintable)
     * e o cursor conforme o estado recebido.
     *
     * @param active {@code true} para ativar a ferramenta; {@code false} para desativar
     */
    public void applyModeState(boolean active) {
        // With no map open, the selected flag has still changed but nothing is attached; the
        // listeners appear only when applyModeState runs again while a map exists.
        MapView mapView = getMapView();
        if (mapView == null) {
            return;
        }

        // Everything is removed before it is re-added, so activating twice never registers the
        // same listener twice. A double registration would copy the name and show the notification
        // twice per click.
        mapView.removeMouseListener(mapClickListener);
        mapView.removeMouseMotionListener(mapMotionListener);
        mapView.removeTemporaryLayer(cursorHintPaintable);

        if (active) {
            mapView.addMouseListener(mapClickListener);
            mapView.addMouseMotionListener(mapMotionListener);
            mapView.addTemporaryLayer(cursorHintPaintable);
            mapView.setCursor(COPY_CURSOR);
        } else {
            // The stale pointer position is cleared so that a later activation does not draw the
            // hint at an old spot before the first mouse move.
            currentPointerPoint = null;
            mapView.setCursor(Cursor.getDefaultCursor());
        }

        // The repaint makes the hint appear or disappear at once, without waiting for the next
        // mouse event.
        mapView.repaint();
    }

    /**
     * Indica se o {@link DataSet} ativo possui qualquer seleção.
     * Usado para não copiar nome quando há seleção no dataset ativo.
     *
     * @return {@code true} se houver seleção no dataset ativo; caso contrário {@code false}
     */
    private static boolean hasSelectionInActiveDataSet() {
        // A missing layer manager counts as "no selection", so the click is not blocked.
        if (MainApplication.getLayerManager() == null) {
            return false;
        }
        DataSet activeDataSet = MainApplication.getLayerManager().getActiveDataSet();
        // Both a missing active dataset and an empty selection return false; only a non-empty
        // selection blocks copying.
        return activeDataSet != null && !activeDataSet.selectionEmpty();
    }

    /**
     * Tenta identificar a rua mais próxima (highway=* + name=*) no ponto {@code screenPoint}
     * utilizando:
     *  - camadas {@link OsmDataLayer} (dados OSM clássicos);
     *  - camadas de vetor/MVT por reflexão (sem dependência de classes internas do plugin MVT).
     *
     * @param screenPoint ponto do clique em coordenadas de tela
     * @return valor {@code name=*} da rua mais próxima ou {@code null} se não houver match
     */
    private String findStreetNameAtClick(Point screenPoint) {
        MapView mapView = getMapView();
        if (mapView == null || MainApplication.getLayerManager() == null) {
            return null;
        }

        // The active layer and hidden layers are skipped, so only visible layers other than the
        // one being edited are searched.
        Layer activeLayer = MainApplication.getLayerManager().getActiveLayer();
        List<Layer> layers = MainApplication.getLayerManager().getLayers();

        // The loop returns on the first layer that yields a name. A closer street in a later layer
        // is never considered once an earlier layer has any match within MAX_PIXEL_DISTANCE.
        for (Layer layer : layers) {
            if (layer == null || layer == activeLayer || !layer.isVisible()) {
                continue;
            }

            // OSM data layers never fall through to the reflection path; on no match the loop
            // moves on to the next layer.
            if (layer instanceof OsmDataLayer) {
                String foundByOsm = findNearestNamedStreetInOsmData((OsmDataLayer) layer, mapView, screenPoint);
                if (foundByOsm != null) {
                    return foundByOsm;
                }
                continue;
            }

            // Every other layer type, such as imagery, goes through reflection. Layers with
            // neither getData nor getDataSet simply give null.
            String foundByMvt = findNearestNamedStreetInMvtOrVectorLayer(layer, mapView, screenPoint);
            if (foundByMvt != null) {
                return foundByMvt;
            }
        }

        return null;
    }

    /**
     * Valida se os dois valores são não-nulos e contêm algo além de espaços.
     *
     * @param first primeiro valor (ex.: highway)
     * @param second segundo valor (ex.: name)
     * @return {@code true} se ambos os valores são não-vazios; caso contrário {@code false}
     */
    private static boolean hasNonEmptyHighwayAndName(String first, String second) {
        // Whitespace-only values count as empty: highway="residential" with name="  " fails, so a
        // feature with a blank name is never a candidate.
        return first != null && !first.trim().isEmpty() && second != null && !second.trim().isEmpty();
    }

    /**
     * Busca a linha/ponto nomeado de rua mais próximo do cursor dentro de uma camada OSM,
     * considerando ways e nodes.
     *
     * @param osmLayer camada de dados OSM a ser consultada
     * @param mapView referência ao MapView atual
     * @param screenPoint coordenadas do clique na tela
     * @return {@code name=*} mais próximo ou {@code null}
     */
    private static String findNearestNamedStreetInOsmData(OsmDataLayer osmLayer, MapView mapView, Point screenPoint) {
        DataSet dataSet = osmLayer.getDataSet();
        if (dataSet == null) {
            return null;
        }

        // Starting the best distance at the tolerance means only features within 14 px can win.
        // The <= comparisons let a later candidate replace an earlier one at equal distance, and
        // nodes are scanned after ways. For example, a way at 5.0 px and a node at 5.0 px return
        // the node's name.
        double bestDistance = MAX_PIXEL_DISTANCE;
        String bestName = null;

        // 1) Procurar por ways com highway e name
        for (Way way : dataSet.getWays()) {
            // The hasTag checks cheaply drop most ways before any tag value is read or any
            // geometry is projected.
            if (way.isDeleted() || !way.hasTag("highway") || !way.hasTag("name")) {
                continue;
            }

            String highway = way.get("highway");
            String name = way.get("name");
            if (!hasNonEmptyHighwayAndName(highway, name)) {
                continue;
            }

            // An unmeasurable way returns Double.MAX_VALUE, which is never <= the tolerance, so it
            // can never win.
            double distance = distanceToWayPixels(way, mapView, screenPoint);
            if (distance <= bestDistance) {
                bestDistance = distance;
                // The trimmed name is stored, so surrounding spaces never reach the clipboard.
                bestName = name.trim();
            }
        }

        // 2) Procurar por nodes com highway e name
        for (Node node : dataSet.getNodes()) {
            if (node.isDeleted() || !node.hasTag("highway") || !node.hasTag("name")) {
                continue;
            }

            String highway = node.get("highway");
            String name = node.get("name");
            if (!hasNonEmptyHighwayAndName(highway, name)) {
                continue;
            }

            // Nodes without a projected position are skipped rather than measured.
            EastNorth eastNorth = node.getEastNorth();
            if (eastNorth == null) {
                continue;
            }

            // The node is converted to screen pixels of the current view, so the 14 px tolerance
            // stays the same on screen at every zoom level.
            Point2D point2D = mapView.getPoint2D(eastNorth);
            double distance = point2D.distance(screenPoint);
            if (distance <= bestDistance) {
                bestDistance = distance;
                bestName = name.trim();
            }
        }

        return bestName;
    }

    /**
     * Calcula a menor distância (em pixels) entre o clique e a poly-linha do way.
     *
     * @param way way com {@code highway} + {@code name}
     * @param mapView referência ao MapView atual
     * @param screenPoint coordenada do clique na tela
     * @return menor distância em pixels (Double.MAX_VALUE se não for possível calcular)
     */
    private static double distanceToWayPixels(Way way, MapView mapView, Point screenPoint) {
        List<Node> nodes = way.getNodes();
        // Ways with fewer than two nodes have no segment, so they are never matched, even when
        // their single node is right under the cursor.
        if (nodes.size() < 2) {
            return Double.MAX_VALUE;
        }

        double min = Double.MAX_VALUE;
        // Only consecutive node pairs form segments; a way with n nodes gives n-1 segments.
        for (int i = 0; i < nodes.size() - 1; i++) {
            EastNorth en1 = nodes.get(i).getEastNorth();
            EastNorth en2 = nodes.get(i + 1).getEastNorth();
            // A segment with a missing endpoint is skipped. If every segment is skipped, min stays
            // Double.MAX_VALUE and the way cannot match.
            if (en1 == null || en2 == null) {
                continue;
            }

            Point2D p1 = mapView.getPoint2D(en1);
            Point2D p2 = mapView.getPoint2D(en2);

            // ptSegDist measures to the nearest point on the segment, not on the infinite line.
            // For a segment (0,0)-(10,0), a click at (5,3) gives 3, and a click at (13,4) gives 5,
            // the distance to the endpoint (10,0).
            double segmentDistance = Line2D.ptSegDist(
                    p1.getX(), p1.getY(),
                    p2.getX(), p2.getY(),
                    screenPoint.getX(), screenPoint.getY()
            );

            if (segmentDistance < min) {
                min = segmentDistance;
            }
        }

        return min;
    }

    /**
     * Tenta ler uma camada de vetor/MVT por reflexão:
     * {@code getData()} ou {@code getDataSet()} deverá retornar um DataSet com primitives.<br>
     * Esta técnica evita dependência de classes internas do plugin MVT.
     *
     * @param maybeVectorLayer camada possivelmente de vetor/MVT
     * @param mapView referência ao MapView atual
     * @param screenPoint coordenada do clique na tela
     * @return {@code name=*} mais próximo em vetor/MVT, ou {@code null} se não encontrado
     */
    @SuppressWarnings("unchecked")
    private static String findNearestNamedStreetInMvtOrVectorLayer(Layer maybeVectorLayer, MapView mapView, Point screenPoint) {
        try {
            // getData is tried before getDataSet; the second is reached only when the first is
            // absent, fails or returns null.
            Object data = invokeZeroArg(maybeVectorLayer, "getData");
            if (data == null) {
                data = invokeZeroArg(maybeVectorLayer, "getDataSet");
            }
            if (data == null) {
                return null;
            }

            // Each call re-reads every primitive by reflection, so the cost of a click grows with
            // the number of primitives in the layer.
            Collection<?> primitives = extractPrimitivesFromVectorDataSet(data);
            if (primitives == null || primitives.isEmpty()) {
                return null;
            }

            double bestDistance = MAX_PIXEL_DISTANCE;
            String bestName = null;

            // Deleted primitives are skipped; a primitive without a usable isDeleted method is
            // treated as not deleted.
            for (Object primitive : primitives) {
                if (primitive == null || isDeletedPrimitive(primitive)) {
                    continue;
                }

                String highway = getTagValue(primitive, "highway");
                String name = getTagValue(primitive, "name");
                if (!hasNonEmptyHighwayAndName(highway, name)) {
                    continue;
                }

                // Ties and the starting tolerance follow the same rules as the OSM data path:
                // within 14 px, and the later candidate wins at equal distance.
                double distance = distanceToVectorPrimitivePixels(primitive, mapView, screenPoint);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    bestName = name.trim();
                }
            }

            return bestName;
        } catch (Throwable t) {
            Logging.debug("CNEFE 2022: falha ao consultar camada MVT: " + t.getMessage());
            return null;
        }
    }

    /**
     * Extrai as primitivas de um DataSet de vetor/MVT usando APIs públicas mínimas (reflexão):
     * - Preferência: {@code allPrimitives()}
     * - Fallback: {@code getPrimitives(Predicate)} com predicado “true”
     *
     * @param vectorDataSet objeto supostamente um DataSet de vetor/MVT
     * @return coleção de primitivas ou lista vazia se não for possível extrair
     */
    private static Collection<?> extractPrimitivesFromVectorDataSet(Object vectorDataSet) {
        try {
            // getMethod finds only public methods, inherited ones included. A non-Collection
            // result or any exception falls through to the next strategy.
            Method allPrimitivesMethod = vectorDataSet.getClass().getMethod("allPrimitives");
            Object result = allPrimitivesMethod.invoke(vectorDataSet);
            if (result instanceof Collection) {
                return (Collection<?>) result;
            }
        } catch (Exception ignored) {
        }

        try {
            Method getPrimitivesMethod = vectorDataSet.getClass().getMethod("getPrimitives", Predicate.class);
            // The always-true predicate asks getPrimitives for every primitive, matching what
            // allPrimitives would return.
            Object result = getPrimitivesMethod.invoke(vectorDataSet, (Predicate<Object>) p -> true);
            if (result instanceof Collection) {
                return (Collection<?>) result;
            }
        } catch (Exception ignored) {
        }

        // An empty list, never null, is returned when neither method works, so the caller sees "no
        // primitives".
        return Collections.emptyList();
    }

    /**
     * Verifica se a primitive está marcada como apagada ({@code isDeleted()}).
     *
     * @param primitive primitiva (way/node/relation de vetor/MVT)
     * @return {@code true} se deletada; caso contrário {@code false}
     */
    private static boolean isDeletedPrimitive(Object primitive) {
        try {
            Object deletedValue = invokeZeroArg(primitive, "isDeleted");
            // Only a literal Boolean.TRUE counts as deleted. A missing method makes invokeZeroArg
            // return null, which counts as not deleted.
            return Boolean.TRUE.equals(deletedValue);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lê o valor de uma tag em uma primitive, tentando {@code get(String)}; em fallback,
     * usa o mapa retornado por {@code getKeys()}.
     *
     * @param primitive primitiva (way/node/relation de vetor/MVT)
     * @param key chave a consultar (ex.: "highway", "name")
     * @return valor da tag ou {@code null} se ausente
     */
    private static String getTagValue(Object primitive, String key) {
        try {
            // A null from get(String) is treated like a missing method, and the getKeys map is
            // tried next. Any non-null value is turned into text with toString.
            Object value = primitive.getClass().getMethod("get", String.class).invoke(primitive, key);
            if (value != null) {
                return value.toString();
            }
        } catch (Exception ignored) {
        }

        try {
            Object keys = primitive.getClass().getMethod("getKeys").invoke(primitive);
            // If getKeys returns anything other than a Map, the tag counts as absent.
            if (!(keys instanceof Map)) {
                return null;
            }
            Object value = ((Map<?, ?>) keys).get(key);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calcula a menor distância em pixels entre o clique e a primitiva de vetor/MVT.<br>
     * Se a primitiva expõe {@code getNodes()}, usa segmentos consecutivos da poly-linha; caso contrário,
     * calcula distância ponto→ponto para {@code getEastNorth()}/{@code getCoor()} ou {@code getLatLon()}.
     *
     * @param primitive primitiva de vetor/MVT
     * @param mapView referência ao MapView atual
     * @param screenPoint coordenada do clique na tela
     * @return menor distância em pixels (Double.MAX_VALUE se não calculável)
     */
    private static double distanceToVectorPrimitivePixels(Object primitive, MapView mapView, Point screenPoint) {
        try {
            // A List with at least two entries is measured as a polyline. Anything else, including
            // a one-entry list, falls through to the single-point measurement below.
            Object nodesObj = invokeZeroArg(primitive, "getNodes");
            if (nodesObj instanceof List) {
                List<?> nodes = (List<?>) nodesObj;
                if (nodes.size() >= 2) {
                    double min = Double.MAX_VALUE;
                    for (int i = 0; i < nodes.size() - 1; i++) {
                        Point2D p1 = extractScreenPoint(nodes.get(i), mapView);
                        Point2D p2 = extractScreenPoint(nodes.get(i + 1), mapView);
                        // Each list entry is projected with the same reflective lookup as a lone
                        // point; entries that cannot be projected drop their segments.
                        if (p1 == null || p2 == null) {
                            continue;
                        }

                        double segmentDistance = Line2D.ptSegDist(
                                p1.getX(), p1.getY(),
                                p2.getX(), p2.getY(),
                                screenPoint.getX(), screenPoint.getY()
                        );

                        if (segmentDistance < min) {
                            min = segmentDistance;
                        }
                    }
                    // Once the polyline branch is taken, its result is final: if no segment could
                    // be measured this is Double.MAX_VALUE, and the point fallback is not tried.
                    return min;
                }
            }
        } catch (Exception ignored) {
        }

        // This fallback covers point features and any primitive whose nodes could not be read;
        // with no coordinate it returns Double.MAX_VALUE, which never matches.
        Point2D point2D = extractScreenPoint(primitive, mapView);
        return point2D != null ? point2D.distance(screenPoint) : Double.MAX_VALUE;
    }

    /**
     * Tenta extrair uma coordenada de tela de um objeto geométrico por reflexão:
     * {@code getEastNorth()}, {@code getCoor()} ou {@code getLatLon()}.
     *
     * @param geometryObject objeto geométrico (primitive/node/vértice)
     * @param mapView referência ao MapView atual
     * @return ponto em coordenadas de tela ou {@code null} se não houver suporte
     */
    private static Point2D extractScreenPoint(Object geometryObject, MapView mapView) {
        if (geometryObject == null) {
            return null;
        }

        try {
            // The coordinate getters are tried in a fixed order: getEastNorth, then getCoor, then
            // getLatLon. The first one that returns the expected type wins, and a getter returning
            // another type just moves on to the next.
            Object eastNorth = invokeZeroArg(geometryObject, "getEastNorth");
            if (eastNorth instanceof EastNorth) {
                return mapView.getPoint2D((EastNorth) eastNorth);
            }
        } catch (Exception ignored) {
        }

        try {
            Object coor = invokeZeroArg(geometryObject, "getCoor");
            if (coor instanceof LatLon) {
                return mapView.getPoint2D((LatLon) coor);
            }
        } catch (Exception ignored) {
        }

        try {
            Object latLon = invokeZeroArg(geometryObject, "getLatLon");
            if (latLon instanceof LatLon) {
                return mapView.getPoint2D((LatLon) latLon);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Invoca um método sem argumentos via reflexão.
     *
     * @param target objeto alvo (pode ser nulo)
     * @param methodName nome do método a invocar
     * @return retorno do método ou {@code null} em caso de erro
     */
    private static Object invokeZeroArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            // Only public no-argument methods are found. A missing method and a method that
            // returns null both give null, so callers cannot tell them apart.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copia a {@link String} informada para a área de transferência do sistema.
     *
     * @param text conteúdo textual a ser copiado
     */
    private static void copyToClipboard(String text) {
        StringSelection stringSelection = new StringSelection(text);
        // The same StringSelection is passed as both the contents and the clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
    }

    /**
     * Obtém o {@link MapView} atual a partir do {@link MainApplication}.
     *
     * @return MapView atual ou {@code null} se indisponível
     */
    private static MapView getMapView() {
        // The map frame and its view may both be absent, for example before any layer is open;
        // callers treat null as "do nothing".
        if (MainApplication.getMap() == null || MainApplication.getMap().mapView == null) {
            return null;
        }
        return MainApplication.getMap().mapView;
    }

    /**
     * Solicita repaint do mapa (útil ao atualizar a dica no cursor).
     */
    private void repaintMap() {
        MapView mapView = getMapView();
        if (mapView != null) {
            mapView.repaint();
        }
    }

    /**
     * Listener de movimento do mouse:<br>
     * - mouseMoved e mouseDragged atualizam a posição do cursor e repintam o mapa
     * enquanto a ferramenta estiver ativa.
     */
    private final MouseMotionAdapter mapMotionListener = new MouseMotionAdapter() {

        @Override
        public void mouseMoved(MouseEvent mouseEvent) {
            // Motion events are ignored while the toggle is off, so the stored pointer and the
            // repaints happen only in active mode.
            if (!CnefeCopyNameFromBackgroundAction.this.isSelected()) {
                return;
            }
            // The position is stored before the repaint, so paint draws the label at this exact
            // point.
            currentPointerPoint = mouseEvent.getPoint();
            repaintMap();
        }

        @Override
        public void mouseDragged(MouseEvent mouseEvent) {
            if (!CnefeCopyNameFromBackgroundAction.this.isSelected()) {
                return;
            }
            // Dragging also moves the label, so the hint follows the pointer during pans as well.
            currentPointerPoint = mouseEvent.getPoint();
            repaintMap();
        }
    };

    /**
     * Listener de clique no mapa enquanto a ferramenta está ativa.<br>
     * - Considera apenas cliques simples com o botão esquerdo;
     * - Ignora o clique se houver seleção no dataset ativo;
     * - Ao confirmar um clique simples, tenta localizar a rua e copia {@code name=*} para o clipboard.
     */
    private final MouseAdapter mapClickListener = new MouseAdapter() {

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // Only the first click of a series counts. In a double click the second event has
            // getClickCount() == 2 and is ignored, so the name is copied only once.
            if (!CnefeCopyNameFromBackgroundAction.this.isSelected()
                    || !SwingUtilities.isLeftMouseButton(mouseEvent)
                    || mouseEvent.getClickCount() != 1) {
                return;
            }

            // A selection in the active dataset cancels the copy silently, with no notification
            // shown.
            if (hasSelectionInActiveDataSet()) {
                return;
            }

            // The pointer is updated on the click too, so the hint matches the click position even
            // without an earlier move event.
            currentPointerPoint = mouseEvent.getPoint();

            String streetName = findStreetNameAtClick(mouseEvent.getPoint());
            if (streetName == null || streetName.trim().isEmpty()) {
                new Notification("Nenhuma rua (highway=*) com tag name=* encontrada na camada de fundo neste ponto.")
                        .setIcon(JOptionPane.WARNING_MESSAGE)
                        .show();
                return;
            }

            // Only the trimmed name is copied, and the notification shows the same text.
            copyToClipboard(streetName.trim());
            new Notification("Copiado name=\"" + streetName.trim() + "\" (highway=*) para a área de transferência.")
                    .setIcon(JOptionPane.INFORMATION_MESSAGE)
                    .show();
        }

        @Override
        public void mouseExited(MouseEvent mouseEvent) {
            // Leaving the map clears the pointer so the label disappears. This runs whatever the
            // toggle state, which is harmless because paint also checks isSelected.
            currentPointerPoint = null;
            repaintMap();
        }
    };

    /**
     * Camada temporária (paintable) que desenha uma “etiqueta” pequena
     * ao lado do cursor enquanto a ferramenta estiver ativa.
     */
    private final class CursorHintPaintable implements MapViewPaintable {

        @Override
        public void paint(Graphics2D g, MapView mapView, Bounds bounds) {
            // Nothing is drawn when the tool is off or the pointer is outside the map.
            if (!CnefeCopyNameFromBackgroundAction.this.isSelected()
                    || currentPointerPoint == null
                    || mapView == null) {
                return;
            }

            // Drawing happens on a copy of the graphics context, so the font, composite and
            // antialiasing set here do not leak into later layers. The finally block disposes the
            // copy even if drawing throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setFont(new Font("SansSerif", Font.PLAIN, 12));

                FontMetrics fm = g2.getFontMetrics();
                int paddingX = 8;
                int paddingY = 4;
                int textWidth = fm.stringWidth(CURSOR_HINT_TEXT);
                // The box is the text plus padding on each side. For example, a text width of 180
                // gives a box 196 px wide and fm.getHeight() + 8 px tall.
                int boxWidth = textWidth + (paddingX * 2);
                int boxHeight = fm.getHeight() + (paddingY * 2);

                // By default the label sits 16 px right of and 18 px below the pointer, so it does
                // not cover the crosshair.
                int x = currentPointerPoint.x + 16;
                int y = currentPointerPoint.y + 18;

                // If the box would come within 6 px of the right edge, it is moved to the left of
                // the pointer, and Math.max keeps it at least 6 px from the left edge. For
                // example, with a 800 px view, a pointer at x=700 and a 196 px box,
                // 716+196=912>794, so x becomes max(6, 700-196-12) = 492.
                if (x + boxWidth > mapView.getWidth() - 6) {
                    x = Math.max(6, currentPointerPoint.x - boxWidth - 12);
                }
                // The same flip happens vertically: near the bottom edge the box is placed above
                // the pointer.
                if (y + boxHeight > mapView.getHeight() - 6) {
                    y = Math.max(6, currentPointerPoint.y - boxHeight - 12);
                }

                // The background is 92% opaque, and the composite is set back to fully opaque
                // before the text is drawn, so the text stays crisp.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.92f));
                g2.setColor(new Color(28, 32, 38));
                g2.fillRoundRect(x, y, boxWidth, boxHeight, 8, 8);
                g2.setColor(new Color(0, 195, 255));
                g2.drawRoundRect(x, y, boxWidth, boxHeight, 8, 8);

                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g2.setColor(Color.WHITE);
                // The baseline is the box top plus padding plus ascent, so the tops of the glyphs
                // sit paddingY below the box's top edge.
                g2.drawString(CURSOR_HINT_TEXT, x + paddingX, y + paddingY + fm.getAscent());
            } finally {
                g2.dispose();
            }
        }
    }
}
