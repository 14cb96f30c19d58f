package jp.gartador.kagayaapp.fragment.ui.cells;

/**
 * The kinds of settings rows, by the view type that the list adapter gives them.
 */
public enum CellType {
    NONE_CELL(0),
    HEADER_CELL(1),
    TEXT_VALUE_CELL(2),
    TEXT_ARROW_CELL(3),
    TEXT_CHECK_CELL(4),
    SECTION_CELL(5);

    public final int value;

    CellType(int value) {
        this.value = value;
    }
}
