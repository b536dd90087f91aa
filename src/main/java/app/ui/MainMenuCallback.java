package app.ui;

import app.bluetooth.BluetoothReader;

import com.veldenia.mpos.MainMenuActivity;

/**
 * Слушатель считывателя, создаваемый для главного меню.
 */
public class MainMenuCallback implements BluetoothReader.Listener {

    /**
     * Конструктор.
     *
     * @param host Объект главного меню, создающий слушатель (не сохраняется).
     */
    public MainMenuCallback(MainMenuActivity.MenuConnectionFactory host) {
    }
}
