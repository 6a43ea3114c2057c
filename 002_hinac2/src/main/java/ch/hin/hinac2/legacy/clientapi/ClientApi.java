package ch.hin.hinac2.legacy.clientapi;

/**
 * Start/stop lifecycle of the legacy local HTTP API.
 */
@Deprecated
public interface ClientApi {

  /**
   * Starts the Client API
   *
   * @throws ClientApiException
   */
  void start() throws ClientApiException;

  /**
   * Stops the Client API
   *
   * @throws ClientApiException
   */
  void stop() throws ClientApiException;
}
