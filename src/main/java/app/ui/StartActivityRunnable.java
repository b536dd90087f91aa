package app.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * Универсальный класс, запускающий активность.
 */
public class StartActivityRunnable implements Runnable {

    /**
     * Активность, в которой происходит запуск другой активности
     */
    public final BaseActivity host;

    /**
     * Код запроса для запуска активности (используется для того, чтобы отличить ее в onActivityResult).
     */
    public int requestCode;

    /**
     * Добавочные данные для активности (передаются под ключом "CABN").
     */
    public Bundle extras = null;

    /**
     * Класс запускаемой активности.
     */
    public Class<?> activityClass;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой запускается другая активность.
     * @param activityClass Класс запускаемой активности.
     * @param requestCode Целое число, использующееся для отличения активности в onActivityResult.
     * @param bundle Добавочные данные для активности, может быть null.
     */
    public StartActivityRunnable(BaseActivity host, Class<?> activityClass, int requestCode, Bundle bundle) {
        // requestCode, extras and activityClass are not final and are read in run(), so changes
        // made before run() take effect.
        this.host = host;
        this.activityClass = activityClass;
        this.requestCode = requestCode;
        this.extras = bundle;
    }

    @Override
    public void run() {
        Intent intent = new Intent(host.getApplicationContext(), activityClass);
        // Extras are nested as one Bundle under "CABN" and are added only when not null.
        if (extras != null)
            intent.putExtra("CABN", extras);
        // requestCode comes back in onActivityResult; a negative code makes Android start the
        // activity without returning a result.
        host.startActivityForResult(intent, requestCode);
    }
}
