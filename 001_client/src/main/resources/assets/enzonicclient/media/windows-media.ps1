# Media helper for the client on Windows. Reads the system media session (what is playing, from
# any app that shares it with Windows) and writes one JSON object per line to stdout:
#   {"title":..,"artist":..,"player":..,"status":"playing|paused|stopped","positionMs":..,
#    "durationMs":..,"canPlayPause":..,"canNext":..,"canPrevious":..}
#   {"none":true}            nothing is playing
#   {"unavailable":"why"}    this Windows cannot tell; the client stops asking
#   {"error":"why"}          this reading failed; the next may work
# Takes one command per line on stdin: playpause, next, previous. Ends when stdin closes.

$ErrorActionPreference = 'Stop'
try { [Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false } catch { }

function Send-Line([string]$line) {
    [Console]::Out.WriteLine($line)
    [Console]::Out.Flush()
}

function Send-Object($obj) {
    Send-Line ($obj | ConvertTo-Json -Compress)
}

try {
    Add-Type -AssemblyName System.Runtime.WindowsRuntime
    $null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]
} catch {
    Send-Object @{ unavailable = 'This version of Windows does not share what is playing' }
    exit 0
}

# WinRT calls are asynchronous; each one is turned into a .NET task and waited for.
$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
    $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

function Wait-Async($operation, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($operation))
    if (-not $task.Wait(2000)) { return $null }
    return $task.Result
}

$managerType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]
$manager = $null
try { $manager = Wait-Async ($managerType::RequestAsync()) $managerType } catch { }
if ($null -eq $manager) {
    Send-Object @{ unavailable = 'The Windows media session could not be opened' }
    exit 0
}

# "Spotify.exe" gives Spotify, "SpotifyAB.SpotifyMusic_zpdnekdrzrea0!Spotify" gives Spotify.
function Get-PlayerName([string]$appId) {
    $name = $appId
    if ($name.Contains('!')) { $name = $name.Substring($name.LastIndexOf('!') + 1) }
    if ($name.ToLower().EndsWith('.exe')) { $name = $name.Substring(0, $name.Length - 4) }
    if ($name.Contains('.')) { $name = $name.Substring($name.LastIndexOf('.') + 1) }
    return $name
}

function Read-Session {
    $session = $manager.GetCurrentSession()
    if ($null -eq $session) { return @{ none = $true } }
    $props = Wait-Async ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
    $title = ''
    $artist = ''
    if ($null -ne $props) {
        $title = [string]$props.Title
        $artist = [string]$props.Artist
    }
    if (-not $title -and -not $artist) { return @{ none = $true } }
    $info = $session.GetPlaybackInfo()
    $time = $session.GetTimelineProperties()
    $status = switch ([string]$info.PlaybackStatus) {
        'Playing' { 'playing' }
        'Paused' { 'paused' }
        default { 'stopped' }
    }
    $duration = [long]($time.EndTime - $time.StartTime).TotalMilliseconds
    $position = [long]$time.Position.TotalMilliseconds
    # Apps report the position only now and then; while playing, the time since is added.
    if ($status -eq 'playing' -and $time.LastUpdatedTime.Year -gt 2000) {
        $position += [long]([DateTimeOffset]::Now - $time.LastUpdatedTime).TotalMilliseconds
    }
    if ($duration -le 0) { $duration = -1 }
    elseif ($position -gt $duration) { $position = $duration }
    if ($position -lt 0) { $position = -1 }
    return [ordered]@{
        title = $title
        artist = $artist
        player = Get-PlayerName ([string]$session.SourceAppUserModelId)
        status = $status
        positionMs = $position
        durationMs = $duration
        canPlayPause = [bool]$info.Controls.IsPlayPauseToggleEnabled
        canNext = [bool]$info.Controls.IsNextEnabled
        canPrevious = [bool]$info.Controls.IsPreviousEnabled
    }
}

function Send-MediaCommand([string]$command) {
    $session = $manager.GetCurrentSession()
    if ($null -eq $session) { return }
    $operation = switch ($command) {
        'playpause' { $session.TryTogglePlayPauseAsync() }
        'next' { $session.TrySkipNextAsync() }
        'previous' { $session.TrySkipPreviousAsync() }
        default { $null }
    }
    if ($null -ne $operation) { $null = Wait-Async $operation ([bool]) }
}

# stdin is read as a stream of its own, so waiting for a command never blocks the readings.
$stdin = New-Object System.IO.StreamReader([Console]::OpenStandardInput())
$pending = $stdin.ReadLineAsync()
$last = $null
while ($true) {
    try {
        $line = (Read-Session) | ConvertTo-Json -Compress
    } catch {
        $line = @{ error = 'The media session could not be read' } | ConvertTo-Json -Compress
    }
    if ($line -ne $last) {
        Send-Line $line
        $last = $line
    }
    # Up to a second for a command; then the next reading.
    if ($pending.Wait(1000)) {
        $command = $pending.Result
        if ($null -eq $command) { break }
        try { Send-MediaCommand $command.Trim() } catch { }
        $pending = $stdin.ReadLineAsync()
    }
}
