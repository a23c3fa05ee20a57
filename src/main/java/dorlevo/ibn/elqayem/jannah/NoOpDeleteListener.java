/*
 * Delete listener for merged cache files that keeps the service and path but ignores the delete's
 * outcome.
 */
package dorlevo.ibn.elqayem.jannah;

final class NoOpDeleteListener implements FileDeleteTask.OnDeleteListener{

    private final AudioCacheService service;
    private final String path;

    NoOpDeleteListener(final AudioCacheService service, final String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleted(boolean deleted) {
    }
}
