package jp.gartador.kagayaapp.omiseapp.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import api.ApiClient;

import java.io.IOException;

import jp.gartador.kagayaapp.R;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Loads the customer status of the member from the server, off the main thread. The answer comes
 * through uiState: SuccessState holds whether the member is a customer (a Boolean).
 */
public class SettingsViewModel extends ViewModel {
    private final ApiClient apiClient;
    private final String errorMessage;
    private final String maintenanceMessage;
    private final MutableStateFlow<SettingsUiState> uiState = StateFlowKt.MutableStateFlow(new SettingsUiState.IdleState());
    /**
     * The load whose answer is awaited; an answer of any other load is dropped.
     */
    private volatile Thread loader;

    SettingsViewModel(Context context) {
        apiClient = new ApiClient(context);
        errorMessage = context.getString(R.string.error_network);
        maintenanceMessage = context.getString(R.string.maintenance_message);
    }

    public StateFlow<SettingsUiState> getUiState() {
        return uiState;
    }

    public void loadCustomerInfo(String containerAppId, String memberNumber) {
        uiState.setValue(new SettingsUiState.LoadingState());
        loader = new Thread(() -> {
            SettingsUiState state;
            try {
                boolean customer = apiClient.get("customer?containerAppId=" + Uri.encode(containerAppId) + "&memberNumber=" + Uri.encode(memberNumber)).optBoolean("isCustomer");
                state = new SettingsUiState.SuccessState(customer);
            } catch (ApiClient.MaintenanceException e) {
                state = new SettingsUiState.ErrorState(maintenanceMessage);
            } catch (IOException e) {
                state = new SettingsUiState.ErrorState(errorMessage);
            }
            if (loader == Thread.currentThread()) {
                uiState.setValue(state);
            }
        });
        loader.start();
    }

    /**
     * Drops the answer of the load under way.
     */
    public void stopLoading() {
        loader = null;
    }

    public static class SettingsViewModelFactory implements ViewModelProvider.Factory {
        private final Context context;

        public SettingsViewModelFactory(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return modelClass.cast(new SettingsViewModel(context));
        }
    }
}
