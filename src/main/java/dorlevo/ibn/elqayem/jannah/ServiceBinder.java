package dorlevo.ibn.elqayem.jannah;

import android.os.Binder;

/**
 * Returned by a local service's onBind: a bound client takes the service back from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
