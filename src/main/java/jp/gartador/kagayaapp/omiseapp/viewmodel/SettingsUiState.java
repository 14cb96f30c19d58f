package jp.gartador.kagayaapp.omiseapp.viewmodel;

/**
 * What the settings screen shows of the customer status: nothing asked yet, loading, the answer, or an error.
 */
public abstract class SettingsUiState {
    public static class IdleState extends SettingsUiState {
    }

    public static class LoadingState extends SettingsUiState {
    }

    public static class SuccessState extends SettingsUiState {
        private final Object data;

        public SuccessState(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }

    public static class ErrorState extends SettingsUiState {
        private final String message;

        public ErrorState(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
